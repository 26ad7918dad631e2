package com.ralrobex.master.all.taskkiller;

import java.util.HashMap;

/**
 * Row model for one running app. Equality and the hash depend on the package name only.
 */
public class ProcessItem {
    /**
     * Every key maps to "1", so only the keys carry meaning in lookups.
     */
    public static HashMap<String, String> PROTECTED_PACKAGES;

    static {
        PROTECTED_PACKAGES = new HashMap<>();
        PROTECTED_PACKAGES.put("com.android.phone", "1");
        PROTECTED_PACKAGES.put("android.process.acore", "1");
        PROTECTED_PACKAGES.put("com.android.providers.telephony", "1");
        PROTECTED_PACKAGES.put("system", "1");
    }

    private boolean checked = false;
    private String name;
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
        // An exact class match is required, so a subclass instance never equals a ProcessItem.
        if (obj == null || ProcessItem.class != obj.getClass()) {
            return false;
        }
        ProcessItem item2 = (ProcessItem) obj;
        // Items with a null package name equal nothing but themselves.
        if (this.packageName == null || item2.packageName == null) {
            return false;
        }
        return this.packageName.equals(item2.packageName);
    }

    @Override
    public int hashCode() {
        return this.packageName == null ? 0 : this.packageName.hashCode();
    }

    public void setUid(int value) {
    }

    public void setChecked(boolean z) {
        this.checked = z;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setMemory(int i) {
        this.memory = i;
    }

    public void setProcessName(String str) {
    }

    public void setPackageName(String str) {
        this.packageName = str;
    }

    public void setPid(int i) {
        this.pid = i;
    }
}
