/*
 * Holds the data for one app in the task-killer list: package name, label, pid, memory and a
 * checked flag, plus a static table of package names.
 */
package com.ralrobex.master.all.taskkiller;

import java.util.HashMap;

/**
 * Row model for one running app. Equality and the hash depend on the package name only.
 */
public class ProcessItem {
    /**
     * All four keys map to the same value "1".
     */
    public static HashMap<String, String> PROTECTED_PACKAGES;

    static {
        PROTECTED_PACKAGES = new HashMap<>();
        PROTECTED_PACKAGES.put("com.android.phone", "1");
        PROTECTED_PACKAGES.put("android.process.acore", "1");
        PROTECTED_PACKAGES.put("com.android.providers.telephony", "1");
        PROTECTED_PACKAGES.put("system", "1");
    }

    /**
     * Set from the white list when the load task builds the item.
     */
    private boolean checked = false;
    private String name;
    /**
     * Filled only on the pre-Oreo load path, from Debug.MemoryInfo.getTotalPss, which reports
     * kilobytes; otherwise it stays 0.
     */
    private int memory;
    private String packageName;
    private int pid;

    public String getName() {
        return this.name;
    }

    public int getMemory() {
        return this.memory;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public int getPid() {
        return this.pid;
    }

    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ProcessItem.class != obj.getClass()) {
            return false;
        }
        ProcessItem other = (ProcessItem) obj;
        // Two distinct items with a null package name never compare equal, while hashCode gives
        // both 0; the load task relies on this equality in contains() to keep one item per
        // package.
        if (this.packageName == null || other.packageName == null) {
            return false;
        }
        return this.packageName.equals(other.packageName);
    }

    @Override
    public int hashCode() {
        return this.packageName == null ? 0 : this.packageName.hashCode();
    }

    public void setUid(int uid) {
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }

    public void setProcessName(String processName) {
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
}
