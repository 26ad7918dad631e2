/*
 * Queries app usage stats from the system's UsageStatsManager over a fixed span ending now. It
 * returns an empty list rather than null when the service is missing or yields nothing, and
 * getUsageStats simply delegates to getUsageStatsList.
 */
package com.ralrobex.master.all.utils;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads usage stats. An empty result means usage access has not been granted.
 */
public class UsageStatsHelper {

    public static List<UsageStats> getUsageStats(Context context) {
        return getUsageStatsList(context);
    }

    /**
     * Stats over the window AppscanTask reads last-used times over; never null.
     */
    public static List<UsageStats> getUsageStatsList(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return new ArrayList<>();
        }
        long now = System.currentTimeMillis();
        // INTERVAL_BEST lets the system choose the bucket size. The window starts 31536000000 ms
        // before now and ends at now.
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 31536000000L, now);
        return stats == null ? new ArrayList<>() : stats;
    }
}
