/*
 * Measures how much storage each installed app uses and returns one AppInfo per package, leaving
 * out this app itself. From Android O on, sizes come from StorageStatsManager summed over every
 * storage volume; on older releases a hidden PackageManager method is called through reflection,
 * and the worker thread waits for its observer callback before moving to the next package. Both
 * paths fill a map keyed by package name and publish a ProgressInfo per measured app; afterwards
 * the newest last-used time from the past 365 days is attached from UsageStatsManager. Progress
 * and results reach the activity through a soft reference that attachActivity replaces when the
 * screen is recreated.
 */
package com.ralrobex.master.all.appsmgr;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.ralrobex.master.all.LogUtils;
import com.ralrobex.master.all.utils.UsageStatsHelper;
import com.rennovan.commonresource.commonutils.CommonUtilities;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppscanTask extends AsyncTask<Void, AppscanTask.ProgressInfo, List<AppscanTask.AppInfo>> {
    /**
     * Set to true just before each reflective size query and cleared by the observer callback; the
     * worker polls it every 10 ms, so the pre-O path measures one package at a time.
     */
    AtomicBoolean statsPending = new AtomicBoolean(false);
    SoftReference<AppsMgrActivity> activityRef;
    /**
     * Counts measured packages; used only to compute the progress percentage.
     */
    int scannedCount = 0;

    /**
     * Parcelable so a finished result list can be kept in the activity's saved state. compareTo
     * orders by package name, which is unrelated to the adapter's size sort.
     */
    public static class AppInfo implements Parcelable, Comparable<AppInfo> {
        public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
            public AppInfo createFromParcel(Parcel source) {
                return new AppInfo(source);
            }

            public AppInfo[] newArray(int size) {
                return new AppInfo[size];
            }
        };
        public long appBytes;
        public long cacheBytes;
        public long dataBytes;
        public String label;
        public long lastTimeUsed;
        public String packageName;

        /**
         * Must read fields in exactly the order writeToParcel writes them: package name, label,
         * the three byte counts, then lastTimeUsed; any mismatch would shift every later value.
         */
        private AppInfo(Parcel parcel) {
            this.packageName = parcel.readString();
            this.label = parcel.readString();
            this.appBytes = parcel.readLong();
            this.dataBytes = parcel.readLong();
            this.cacheBytes = parcel.readLong();
            this.lastTimeUsed = parcel.readLong();
        }

        AppInfo(String packageName, String label, long appBytes, long dataBytes, long cacheBytes) {
            this.packageName = packageName;
            this.label = label;
            this.appBytes = appBytes;
            this.dataBytes = dataBytes;
            this.cacheBytes = cacheBytes;
            // 0 stands for no usage record; the scan raises it later from usage stats, and the
            // adapter shows never used while it stays 0.
            this.lastTimeUsed = 0;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.packageName);
            parcel.writeString(this.label);
            parcel.writeLong(this.appBytes);
            parcel.writeLong(this.dataBytes);
            parcel.writeLong(this.cacheBytes);
            parcel.writeLong(this.lastTimeUsed);
        }

        /**
         * The same sum the adapter sorts by: 50 + 20 + 5 MB gives 75 MB.
         */
        public long getTotalBytes() {
            return this.appBytes + this.dataBytes + this.cacheBytes;
        }

        public int compareTo(AppInfo another) {
            return this.packageName.compareTo(another.packageName);
        }
    }

    public static class ProgressInfo {
        public String label;
        public int percent;

        public ProgressInfo(String label, int percent) {
            this.label = label;
            this.percent = percent;
        }
    }

    public AppscanTask(AppsMgrActivity activity) {
        this.activityRef = new SoftReference<>(activity);
    }

    /**
     * First asks PackageManager; if that throws, runs the shell command pm list packages, whose
     * lines read package:name, takes the text after the first colon (the whole line if it has
     * none) and looks each name up. An exception inside that loop ends the fallback early and
     * returns the packages collected so far, possibly none; any other Throwable closes the reader
     * and is rethrown.
     */
    public static List<PackageInfo> getInstalledPackagesSafe(Context context, int flags) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getInstalledPackages(flags);
        } catch (Exception ex) {
            // Fall back to the shell package list when the package manager call fails
            List<PackageInfo> data = new ArrayList<>();
            BufferedReader br = null;
            try {
                Process process = Runtime.getRuntime().exec("pm list packages");
                br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while (true) {
                    String packageName = br.readLine();
                    if (packageName == null) {
                        break;
                    }
                    data.add(pm.getPackageInfo(packageName.substring(packageName.indexOf(':') + 1), flags));
                }
                // Waits for the shell process to exit once its output has been read to the end.
                process.waitFor();
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex1) {
                ex1.printStackTrace();
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                throw th;
            }
            return data;
        }
    }

    protected List<AppInfo> doInBackground(Void... params) {
        Context context = this.activityRef.get();
        // A cleared activity reference ends the scan with a null result before any work is done.
        if (context == null) {
            return null;
        }
        List<PackageInfo> installed;
        PackageManager pm = context.getPackageManager();
        if (CommonUtilities.canQueryInstalledPackages()) {
            installed = pm.getInstalledPackages(0);
        } else {
            installed = getInstalledPackagesSafe(context, 0);
        }
        Map<String, AppInfo> map = new HashMap<>();
        this.scannedCount = 0;
        String myPackageName = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<UsageStats> usageStats = UsageStatsHelper.getUsageStatsList(context);
            // An empty list from UsageStatsHelper ends the scan with a null result before any size
            // is read.
            if (usageStats.isEmpty()) {
                return null;
            }
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            List<StorageVolume> storageVolumes = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes();
            UserHandle user = android.os.Process.myUserHandle();
            for (PackageInfo app : installed) {
                if (isCancelled()) {
                    return null;
                }
                // Packages with a null name, and this app's own package, are skipped and never
                // counted.
                if (!(app.packageName == null || app.packageName.equals(myPackageName))) {
                    long appBytes = 0;
                    long dataBytes = 0;
                    long cacheBytes = 0;
                    // Sum the package's usage over every storage volume
                    for (StorageVolume storageVolume : storageVolumes) {
                        String uuidStr = storageVolume.getUuid();
                        try {
                            // A null UUID marks the primary volume, which is queried through
                            // UUID_DEFAULT; a volume whose query throws is skipped, so a package
                            // with 100 MB and 40 MB of app bytes on two volumes totals 140 MB.
                            StorageStats stats = storageStatsManager.queryStatsForPackage(uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr), app.packageName, user);
                            appBytes += stats.getAppBytes();
                            dataBytes += stats.getDataBytes();
                            cacheBytes += stats.getCacheBytes();
                        } catch (Exception e) {
                        }
                    }
                    String label = app.applicationInfo.loadLabel(pm).toString();
                    map.put(app.packageName, new AppInfo(app.packageName, label, appBytes, dataBytes, cacheBytes));
                    // Percent uses the count before incrementing, so the first app shows 0; with
                    // 200 installed packages the 50th measured app shows 49 * 100 / 200 = 24 after
                    // integer division. At most count - 1 apps precede the last one, so this path
                    // never reports 100.
                    int count = installed.size();
                    publishProgress(new ProgressInfo(label, (this.scannedCount * 100) / count));
                    this.scannedCount++;
                }
            }
        } else {
            for (PackageInfo packageInfo : installed) {
                if (isCancelled()) {
                    return null;
                }
                if (!(packageInfo.packageName == null || packageInfo.packageName.equals(myPackageName))) {
                    String name = packageInfo.packageName;
                    // Query sizes through the hidden PackageManager API and wait for the callback
                    try {
                        Class clazz = pm.getClass();
                        // myUserId is static, so the pm argument to invoke is ignored and the
                        // calling user's id is returned.
                        int userId = ((Integer) UserHandle.class.getDeclaredMethod("myUserId").invoke(pm)).intValue();
                        Method method;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            method = clazz.getDeclaredMethod("getPackageSizeInfoAsUser", String.class, Integer.TYPE, IPackageStatsObserver.class);
                        } else {
                            method = clazz.getDeclaredMethod("getPackageSizeInfo", String.class, Integer.TYPE, IPackageStatsObserver.class);
                        }
                        // Set before invoke, so a callback that completes quickly cannot clear the
                        // flag ahead of time and leave the wait loop spinning.
                        statsPending.set(true);
                        method.invoke(pm, name, userId, new IPackageStatsObserver.Stub() {
                            @Override
                            public void onGetStatsCompleted(PackageStats packageStats, boolean succeed) {
                                // The observer finds the matching package case-insensitively and
                                // adds internal and external parts; for example, 30 MB of code
                                // plus 10 MB of external code gives 40 MB of appBytes.
                                if (packageStats.packageName != null) {
                                    for (PackageInfo pkg : installed) {
                                        if (pkg.packageName != null) {
                                            if (pkg.packageName.equalsIgnoreCase(packageStats.packageName)) {
                                                long cacheSize = packageStats.cacheSize + packageStats.externalCacheSize;
                                                long codeSize = packageStats.codeSize + packageStats.externalCodeSize;
                                                long dataSize = packageStats.dataSize + packageStats.externalDataSize;
                                                String label;
                                                try {
                                                    label = pkg.applicationInfo.loadLabel(pm).toString();
                                                    if (label == null) {
                                                        label = pkg.packageName;
                                                    }
                                                } catch (Throwable th) {
                                                    label = pkg.packageName;
                                                }
                                                map.put(pkg.packageName, new AppInfo(pkg.packageName, label, codeSize, dataSize, cacheSize));
                                                int count = installed.size();
                                                // Here the count is incremented before publishing,
                                                // so with 200 packages the 100th measured app
                                                // reports 50, and the last one can reach 100.
                                                AppscanTask.this.scannedCount++;
                                                publishProgress(new ProgressInfo(label, (AppscanTask.this.scannedCount * 100) / count));
                                                break;
                                            }
                                        }
                                    }
                                }
                                LogUtils.logTagged("appsmgr", "start notify:" + packageStats.packageName);
                                // Clearing the flag releases the worker's wait loop, whether or
                                // not a matching package was found.
                                statsPending.set(false);
                            }
                        });
                        while (statsPending.get()) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                                LogUtils.logTagged("appsmgr", "wait err:" + e);
                            }
                        }
                        LogUtils.logTagged("appsmgr", "wait done");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Attach last-used times from usage stats
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Without the usage service, the sizes are returned with lastTimeUsed left at 0.
        if (usm == null) {
            return toList(map);
        }
        long now = System.currentTimeMillis();
        // 31536000000 ms is 365 days, so only use within the past year counts.
        List<UsageStats> statsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 31536000000L, now);
        if (statsList != null) {
            for (UsageStats stats : statsList) {
                AppInfo appInfo = map.get(stats.getPackageName());
                if (appInfo != null) {
                    long lastTimeUsed = stats.getLastTimeUsed();
                    // INTERVAL_BEST can return several buckets for one package, so only the latest
                    // time among them is kept; packages not in the map are ignored.
                    if (lastTimeUsed > appInfo.lastTimeUsed) {
                        appInfo.lastTimeUsed = lastTimeUsed;
                    }
                }
            }
        }
        return toList(map);
    }

    /**
     * The order is the HashMap's iteration order, which is unspecified; the adapter sorts the list
     * by size when it receives it.
     */
    List<AppInfo> toList(Map<String, AppInfo> map) {
        List<AppInfo> result = new ArrayList<>();
        for (String key : map.keySet()) {
            result.add(map.get(key));
        }
        return result;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, once doInBackground has
     * returned. Native work is stopped through NativeFileUtil; a null or empty result finishes the
     * attached activity, while a non-empty result is still delivered through onPostExecute.
     */
    protected void onCancelled(List<AppInfo> appInfos) {
        super.onCancelled(appInfos);
        NativeFileUtil.stopRunning();
        if (appInfos == null || appInfos.size() <= 0) {
            AppsMgrActivity act = this.activityRef.get();
            if (act != null) {
                act.finish();
                return;
            }
            return;
        }
        onPostExecute(appInfos);
    }

    /**
     * Runs on the main thread; if the activity reference has been cleared, the result is dropped.
     */
    protected void onPostExecute(List<AppInfo> result) {
        super.onPostExecute(result);
        AppsMgrActivity act = this.activityRef.get();
        if (act != null) {
            act.showResults(result);
        }
    }

    protected void onProgressUpdate(ProgressInfo... progress) {
        super.onProgressUpdate(progress);
        AppsMgrActivity act = this.activityRef.get();
        ProgressInfo prog = progress[0];
        if (prog != null && act != null) {
            act.showProgress(prog.label, prog.percent);
        }
    }

    /**
     * Replaces the reference so a recreated activity receives later progress and results; passing
     * null clears the old reference and stores one that points to nothing, so later callbacks are
     * dropped.
     */
    public void attachActivity(AppsMgrActivity activity) {
        if (activity == null) {
            this.activityRef.clear();
        }
        this.activityRef = new SoftReference<>(activity);
    }
}
