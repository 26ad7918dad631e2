/*
 * Keeps two memory figures taken from ActivityManager: a process-wide snapshot of available memory
 * in a static AtomicLong, overwritten by each recordBaselineMemory call, and the device total,
 * written to AppPrefs only while the stored value is not positive.
 */
package com.ralrobex.master.all.taskkiller;

import android.app.ActivityManager;
import android.content.Context;

import com.ralrobex.master.all.AppPrefs;

import java.util.concurrent.atomic.AtomicLong;

public class MemoryUtils {
    /**
     * Starts at 0, so the getters read 0 before the first recordBaselineMemory call.
     */
    static AtomicLong baselineMemory = new AtomicLong(0);

    public static long getBaselineMemory() {
        return baselineMemory.get();
    }

    /**
     * Returns the stored total minus the last available-memory snapshot, in bytes, or 0 while no
     * total has been stored.
     */
    public static long getFreedMemory(Context context) {
        if (AppPrefs.getTotalMem(context) == 0) {
            return 0;
        }
        return AppPrefs.getTotalMem(context) - baselineMemory.get();
    }

    public static void recordBaselineMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        baselineMemory.set(info.availMem);
    }

    public static void recordTotalMemory(Context context) {
        if (AppPrefs.getTotalMem(context) > 0) {
            return;
        }
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        AppPrefs.setTotalMem(context, info.totalMem);
    }
}
