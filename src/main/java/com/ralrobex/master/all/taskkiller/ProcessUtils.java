/*
 * Builds the list of apps the task killer treats as running, and kills one of them. When
 * CommonUtilities.isOreoOrLater() is true the list comes from UsageStatsManager, one entry per app
 * used since the last kill, ordered by last-used time; otherwise it comes from the running
 * services. Each entry is a RunningAppProcessInfo whose pkgList holds exactly one package.
 */
package com.ralrobex.master.all.taskkiller;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.rennovan.commonresource.commonutils.CommonUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ProcessUtils {
    public static List<RunningAppProcessInfo> getRunningProcesses(Context context) {
        if (CommonUtilities.isOreoOrLater()) {
            List<RunningAppProcessInfo> runningAppProcesses = new ArrayList<>();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) {
                return runningAppProcesses;
            }
            long lastKillTime = WhiteListPrefs.getLastKillTime(context);
            long currentTime = System.currentTimeMillis();
            // A negative gap, as when the stored kill time lies ahead of the clock, is handled
            // like a gap over ten minutes: after a kill three minutes ago the window starts there,
            // after one twenty minutes ago it starts ten minutes back.
            long sinceLastKillMsec = currentTime - lastKillTime;
            // Look back at most ten minutes
            if (sinceLastKillMsec > 600000 || sinceLastKillMsec < 0) {
                lastKillTime = currentTime - 600000;
            }
            List<UsageStats> usages = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, lastKillTime, currentTime);
            if (usages != null) {
                // Keyed by last-used time, so entries come out oldest first, and of two entries
                // with the same timestamp only the one put last survives.
                SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
                for (UsageStats usageStats : usages) {
                    sortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }

                for (Long time : sortedMap.keySet()) {
                    UsageStats stats = sortedMap.get(time);
                    // These entries use the package name as process name and carry pid 0.
                    RunningAppProcessInfo info = new RunningAppProcessInfo(stats.getPackageName(), 0, null);
                    info.pkgList = new String[]{stats.getPackageName()};
                    runningAppProcesses.add(info);
                }
            }
            return runningAppProcesses;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Up to 256 services; a package with several running services yields several entries,
        // which the load task later merges by package.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(256);
        List<RunningAppProcessInfo> runningAppProcesses = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo serv : runningServiceInfos) {
            RunningAppProcessInfo info = new RunningAppProcessInfo(serv.process, serv.pid, null);
            info.uid = serv.uid;
            info.pkgList = new String[]{serv.service.getPackageName()};
            runningAppProcesses.add(info);
        }
        return runningAppProcesses;
    }

    /**
     * killBackgroundProcesses acts on the whole package; the pid kill runs only on the services
     * branch, whose entries carry real pids, and any failure there is ignored.
     */
    public static void killProcess(Context context, ProcessItem ps) {
        ((ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(ps.getPackageName());
        if (!CommonUtilities.isOreoOrLater()) {
            try {
                android.os.Process.killProcess(ps.getPid());
            } catch (Throwable th) {
            }
        }
    }
}
