/*
 * Measures reclaimable storage and reports it to listeners through one shared instance. A
 * background task first sizes each installed app's cache: on Android O and later through
 * StorageStatsManager, and before that through a reflected package-size call with a polling wait.
 * For each app it also walks that app's folder under Android/data. It then walks the whole
 * external storage tree, collecting pattern-matched cache files, trash directories and APK
 * archives into fields that reset clears and that cleanPackage and the getters read afterwards.
 * Work runs on the AsyncTask thread, while listener calls run on the UI thread; updates from a
 * task that has been replaced are dropped.
 */
package com.ralrobex.master.all.junkcleaner;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Pair;

import com.ralrobex.master.all.LogUtils;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.appsmgr.AppscanTask;
import com.ralrobex.master.all.utils.UsageStatsHelper;
import com.rennovan.commonresource.commonutils.CommonUtilities;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Built only through create, which keeps one instance per process; results stay in its fields
 * until the next reset or startScan.
 */
public class CacheScanner {

    /**
     * Null until create is called with a non-null context, so getInstance returns null before
     * that.
     */
    private static CacheScanner instance;
    /**
     * Path of the Android/data folder on external storage; appDataPath and cacheDirPath append a
     * package name to it, e.g. cacheDirPath("com.example.app") gives appDataRoot +
     * "/com.example.app/cache".
     */
    private String appDataRoot;
    private File externalStorage;
    /**
     * Static, so it is filled once per process by loadPatterns; each resource entry is wrapped by
     * exactNameRegex and matched against whole absolute file paths.
     */
    private static List<String> cachePatterns;
    /**
     * Holds two regexes per resource name, the name's directory-segment regex and a copy of
     * cacheDirRegex, so with N names it has 2N entries.
     */
    private static List<String> trashPatterns;
    private static String apkPattern;
    /**
     * A file or folder is skipped when its lowercased name contains any of these words; for
     * example "MyBackup" becomes "mybackup" and contains "backup", and a skipped folder is not
     * descended.
     */
    private static String[] excludeWords=new String[]{"backup","copy","copies","important","do_not_edit"};

    /**
     * Listener calls are made only from the task's UI-thread callbacks; addListener ignores
     * duplicates.
     */
    List<ScanListener> listeners=new ArrayList<ScanListener>();
    /**
     * Set by startScan and cleared by stopScan or onPostExecute; onCancelled leaves it unchanged.
     */
    boolean scanning=false;
    /**
     * Apps whose system-reported cache exceeds 64 KiB, filled from the task's largeEntries when
     * the app phase finishes or the task is cancelled.
     */
    List<AppCacheEntry> largeApps =new ArrayList<AppCacheEntry>();
    /**
     * Apps whose own Android/data walk found more than 64 KiB of matching data.
     */
    List<AppCacheEntry> sizedApps=new ArrayList<AppCacheEntry>();
    long lastScanTime;
    /**
     * The current task; each callback compares itself with this field so a replaced task stops
     * publishing.
     */
    ScanTask scanTask;
    /**
     * Per package, pairs of (measured bytes, absolute path) for directories under its data folder
     * that matched a trash pattern; cleanPackage deletes each path.
     */
    private Map<String, List<Pair<Long, String>>> sizedFilesByPackage = new HashMap<String, List<Pair<Long, String>>>();
    /**
     * Per package, single files in its data folder whose paths matched a cache pattern.
     */
    private Map<String,List<File>> filesByPackage=new HashMap<String,List<File>>();
    /**
     * Data folders already walked in the app phase; the storage walk compares exact absolute paths
     * against it so it does not measure them a second time.
     */
    Set<String> scannedPaths=new HashSet<String>();
    /**
     * Archive info parsed from each found APK, keyed by the APK's absolute path, for
     * getApplicationInfo.
     */
    private Map<String,PackageInfo> packageInfos=new HashMap<>();

    /**
     * Base progress value, a percentage from 0 to 100.
     */
    public static class ScanProgress{
        public int progress;
        ScanProgress(int prog){
            progress=prog;
        }
    }

    /**
     * Sent during the storage walk, throttled in the main loop but sent for every entry inside
     * collectFiles.
     */
    public static class PathProgress extends ScanProgress{
        public String path;
        public PathProgress(String path, int progress){
            super(progress);
            this.path=path;
        }
    }

    /**
     * Carries one of three cases: a per-app entry with a percentage, the finished marker with a
     * null entry and 100, or a per-file update from scanPackage with a null entry, 0 progress and
     * a path.
     */
    public static class EntryProgress extends ScanProgress{
        public AppCacheEntry entry;
        boolean finished;
        String currentPath;

        EntryProgress(AppCacheEntry entry, int progress, String path, boolean finished){
            super(progress);
            this.entry=entry;
            this.finished=finished;
            this.currentPath=path;
        }
    }

    /**
     * size is in bytes.
     */
    public static class AppCacheEntry{
        public String name;
        public String packageName;
        public long size;
        public AppCacheEntry(String name, String packageName, long size){
            this.name=name;
            this.packageName=packageName;
            this.size=size;
        }
    }
    /**
     * When true, empty directories are recorded with no size instead of being walked into.
     */
    private boolean deleteEmptyDirs=false;
    /**
     * Cache-pattern files found in the storage walk outside already-scanned app folders; after the
     * walk they are sorted by path in reverse collation order.
     */
    private List<File> cacheFiles=new ArrayList<>();
    /**
     * Trash directory path mapped to (bytes, files); an empty directory recorded through
     * deleteEmptyDirs maps to null, which the getters skip.
     */
    private Map<String,Pair<Long,List<File>>> dirCaches=new HashMap<>();
    /**
     * The Boolean starts true and is set false in the APK pass when the archive is a newer version
     * than the installed package.
     */
    private List<Pair<File,Boolean>> apkFiles=new ArrayList<>();
    private long apkBytes=0;
    /**
     * Sum of cache-file lengths plus every file collected under trash directories.
     */
    private long totalBytes=0;
    /**
     * Running byte total of the trash directory being collected; recordDirCache zeroes it before
     * each directory.
     */
    private long dirBytes=0;
    /**
     * Bytes found for the package being walked; scanPackage zeroes it and the caller reads it
     * right after.
     */
    long packageCacheBytes=0;

    /**
     * Every callback is invoked from onProgressUpdate, onCancelled or onPostExecute, so listeners
     * run on the UI thread.
     */
    public static interface  ScanListener{
        void onAppsScanned();
        void onAppScanned(EntryProgress progress);
        void onScanCancelled();
        void onPathScanned(PathProgress progress);
        void onScanFinished();
    }
    Context context;

    /**
     * The pattern lists are static, so only the first construction builds them.
     */
    private CacheScanner(Context ctx){
        this.context=ctx;
        externalStorage =Environment.getExternalStorageDirectory();
        appDataRoot = externalStorage + "/Android/data";
        loadPatterns(ctx);
    }

    /**
     * Matches any path in which "cache" appears somewhere after a separator, e.g.
     * "/sdcard/app/mycache2" and "/sdcard/cachedata/x"; matches() needs the whole string, so the
     * pattern covers the full path.
     */
    private String cacheDirRegex() {
        String regex = ".*(\\\\|/).*cache.*(\\\\|/|$).*";//这里有前两个.*是保证regex给外面调用的时候能被完整的匹配绝对路径这个含义
        return regex;
    }

    /**
     * Only dots are escaped; ".apk" becomes a case-insensitive pattern needing at least one
     * character before ".apk", so "/sdcard/a.APK" matches but ".apk" alone does not.
     */
    private String exactNameRegex(String name) {
        String regex = "(?i:.+" + name.replace(".", "\\.") + "$)";//这里是表示对name的匹配要忽略大小写
        return regex;
    }

    /**
     * The name is inserted unescaped and matched as a whole path segment, so "temp" matches
     * "/sdcard/temp" and "/sdcard/app/temp/x" but not "/sdcard/temporary".
     */
    private String dirNameRegex(String name) {
        String regex = ".*(\\\\|/)" + name + "(\\\\|/|$).*";
        return regex;
    }

    public static CacheScanner getInstance(){
        return instance;
    }

    /**
     * Stores the application context; once an instance exists, later calls return it and ignore
     * ctx.
     */
    public static CacheScanner create(Context ctx){
        if (instance==null && ctx!=null){
            instance=new CacheScanner(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Keeps only entries with a non-empty path and a size above zero, then orders them by
     * descending locale collation, e.g. "/sdcard/b" before "/sdcard/a".
     */
    public List<String> getSortedCacheDirs(){
        List<String> list=new ArrayList<String>();
        Set<String> set=dirCaches.keySet();
        if (set!=null){
            for (String dirPath : set){
                if (!TextUtils.isEmpty(dirPath)){
                    Pair<Long,List<File>> pair = dirCaches.get(dirPath);
                    if (pair!=null && pair.first>0){
                        list.add(dirPath);
                    }
                }
            }
        }
        Collections.sort(list,new ReverseStringComparator());
        return list;
    }

    /**
     * Sums the same trash-directory entries that getSortedCacheDirs lists; cacheFiles and APKs are
     * not included.
     */
    public long getTotalCacheSize(){
        long count=0;
        Set<String> set=dirCaches.keySet();
        if (set!=null){
            for (String dirPath : set){
                if (!TextUtils.isEmpty(dirPath)){
                    Pair<Long,List<File>> pair = dirCaches.get(dirPath);
                    if (pair!=null && pair.first>0){
                        count+=pair.first;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns the live list, which the next reset or scan changes in place.
     */
    public List<File> getCacheFiles(){
        return cacheFiles;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void removeListener(ScanListener listener){
        listeners.remove(listener);
    }

    /**
     * Each list is built only while still null, so later instances reuse the first set of
     * patterns.
     */
    void loadPatterns(Context context){
        if (cachePatterns==null){
            cachePatterns=new ArrayList<String>();
            String[] patterns=context.getResources().getStringArray(R.array.cache_path_patterns);
            for (String pattern : patterns){
                cachePatterns.add(exactNameRegex(pattern));
            }
        }
        if (trashPatterns==null){
            trashPatterns=new ArrayList<String>();
            String[] patterns=context.getResources().getStringArray(R.array.trash_path_patterns);
            for (String name : patterns){
                trashPatterns.add(dirNameRegex(name));
                // Inside the loop, so cacheDirRegex is added once per name; an empty resource
                // array therefore adds it not at all.
                trashPatterns.add(cacheDirRegex());
            }
        }
        if (apkPattern==null){
            apkPattern= exactNameRegex(".apk");
        }
    }

    public void startScan(){
        scanning=true;
        // Clears the shared result collections before the old task is cancelled with interrupt;
        // once replaced, that task leaves them and the listeners to the new one.
        reset();
        // reset clears only collections, so the byte counters are zeroed here; packageCacheBytes
        // is zeroed later, per package.
        apkBytes=0;
        totalBytes=0;
        dirBytes=0;
        // The old task's callbacks see scanTask pointing at the new task and return early.
        if (scanTask !=null){
            scanTask.cancel(true);
        }
        scanTask =new ScanTask(context);
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * stopRunning stops the native counter, and cancel(false) lets loops end at their next
     * isCancelled check; because scanTask becomes null, the guard in onCancelled passes, so
     * partial entries are still published and onScanCancelled fires.
     */
    public void stopScan(){
        if (scanTask !=null){
            NativeFileUtil.stopRunning();
            scanTask.cancel(false);
            scanTask =null;
        }
        scanning=false;
    }

    public void addListener(ScanListener listener){
        if (!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * Returns the bytes freed. With no trash directories recorded for the package, it deletes the
     * package's whole cache folder instead, then removes any single matched files.
     */
    public long cleanPackage(String pkgName){
        long deleted=0;
        List<Pair<Long,String>> sizedFiles=sizedFilesByPackage.get(pkgName);
        if (null==sizedFiles){
            deleted+=deleteAndMeasure(cacheDirPath(pkgName));
        }
        else{
            for (Pair<Long,String> entry : sizedFiles){
                long removed=deleteAndMeasure(entry.second);
                // A mismatch with the scan-time size, for example from files changed since the
                // scan, only prints a message; the amount actually removed is what is added.
                if (removed!=entry.first){
                    System.out.println("err");
                }
                deleted+=removed;
            }
        }
        List<File> selfFiles=filesByPackage.get(pkgName);
        if (selfFiles!=null){
            for (File file : selfFiles){
                if (file.exists()){
                    // Each length is read before delete is called and added only if it succeeds.
                    long length=file.length();
                    if (file.delete()){
                        deleted+=length;
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Deletes depth-first with an explicit stack and returns the summed length of files whose
     * delete succeeded. A missing path returns 0, and any exception ends the walk and returns the
     * bytes counted so far. A directory that still has children when popped is not pushed again,
     * so only directories already empty when reached are removed; e.g. a folder holding files of
     * 100 and 50 bytes returns 150 and is left empty.
     */
    public long deleteAndMeasure(String path) {
        long size = 0;

        try {
            File f = new File(path);
            Stack<File> stack = new Stack<File>();

            stack.push(f);

            while (!stack.isEmpty()) {

                // lastElement is the top of the stack, the entry pop takes next.
                if (stack.lastElement().isDirectory()) {
                    File toDelete = stack.pop();
                    File[] children = (toDelete).listFiles();
                    if (children == null || children.length <= 0){
                        toDelete.delete();
                        continue;
                    }

                    for (File child : children) {
                        stack.push(child);
                    }
                } else {
                    File toDelete = stack.pop();
                    if (toDelete != null && toDelete.exists()){
                        long length = toDelete.length();
                        if (toDelete.delete()){
                            size += length;
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        return size;
    }

    /**
     * Runs the app phase, then the storage walk, then the APK version pass, in that order; entries
     * stay in its own lists until the UI thread moves them.
     */
    class ScanTask extends AsyncTask<Void,ScanProgress,Void> {
        /**
         * Denominator for storage-walk progress, set from the native file count or 10000 when that
         * count is not positive.
         */
        int fileCount;
        /**
         * Counts processed packages for the per-app percentage.
         */
        int appIndex=0;
        /**
         * Shared by both phases, so files counted in app folders also raise the storage-walk
         * percentage, which is capped at 100.
         */
        int scannedCount;

        /**
         * True while the pre-O path waits for the stats observer; the observer sets it back to
         * false.
         */
        AtomicBoolean cacheDone=new AtomicBoolean(false);
        Context context;
        List<AppCacheEntry> sizedEntries=new ArrayList<AppCacheEntry>();
        List<AppCacheEntry> largeEntries=new ArrayList<AppCacheEntry>();
        public ScanTask(Context ctx){
            context=ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            scannedCount=0;
            String currPkg = context.getPackageName();
            PackageManager pm=context.getPackageManager();
            List<PackageInfo> installedPackages=CommonUtilities.isMarshmallowOrLater()
                    ?pm.getInstalledPackages(PackageManager.GET_META_DATA)
                    :AppscanTask.getInstalledPackagesSafe(context,PackageManager.GET_META_DATA);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                // An empty usage-stats list ends the task at once, so neither phase runs and
                // onPostExecute reports a finish with empty results.
                if (UsageStatsHelper.getUsageStats(CacheScanner.this.context).isEmpty()) {
                    return null;
                }
                StorageStatsManager storageStatsManager = (StorageStatsManager) CacheScanner.this.context.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager) CacheScanner.this.context.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                UserHandle user = android.os.Process.myUserHandle();
                for (PackageInfo pkgInfo : installedPackages) {
                    if (isCancelled()) {
                        return null;
                    }
                    // The app's own package and packages without a name are skipped.
                    if (pkgInfo.packageName != null && !pkgInfo.packageName.equals(currPkg)) {
                        long pkgSize=0;
                        // Adds cache bytes across every volume; a null UUID means the default
                        // volume, and a failed query adds nothing for that volume.
                        for (StorageVolume sVolume : storageVolumes){
                            String uuidStr = sVolume.getUuid();
                            StorageStats storageStats = null;
                            try {
                                UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                                storageStats = storageStatsManager.queryStatsForPackage(uuid, pkgInfo.packageName, user);
                            } catch (Exception ex) {
                            }
                            if (storageStats != null) {
                                pkgSize+=storageStats.getCacheBytes();
                            }
                        }
                        String label=pkgInfo.applicationInfo.loadLabel(pm).toString();
                        AppCacheEntry cacheEntry=null;
                        // 64*1024 is 65536 bytes; exactly 65536 is left out and 65537 is recorded.
                        if (pkgSize>64*1024){
                            cacheEntry=new AppCacheEntry(label,pkgInfo.packageName,pkgSize);
                            largeEntries.add(cacheEntry);
                        }
                        int total=installedPackages.size();
                        int progress;
                        appIndex+=1;
                        // Integer percentage, e.g. the third of 120 packages gives 300/120 = 2;
                        // the own package is skipped, so this stays below 100 until the finished
                        // marker.
                        progress=appIndex*100/total;
                        // On this path only large entries are published.
                        if (total>0 && cacheEntry!=null){
                            publishProgress(new EntryProgress(cacheEntry, progress, null, false));
                        }
                        // scanPackage zeroes and refills packageCacheBytes, which is read on the
                        // next line.
                        scanPackage(pkgInfo.packageName);
                        long pkgBytes=packageCacheBytes;
                        if(pkgBytes>64*1024){
                            cacheEntry=new AppCacheEntry(label,pkgInfo.packageName,pkgBytes);
                            sizedEntries.add(cacheEntry);
                        }
                    }
                }
            }
            else{
                // Called back by the package manager, usually off the task thread; it finds the
                // matching PackageInfo by case-insensitive name and, unlike the O path, publishes
                // an entry whatever its size.
                IPackageStatsObserver.Stub statsObserver = new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                        if (pStats.packageName!=null){
                            for (PackageInfo pkgInfo : installedPackages){
                                if (pkgInfo.packageName!=null && pkgInfo.packageName.equalsIgnoreCase(pStats.packageName)){
                                    long cacheSize=pStats.cacheSize;

                                    String label;
                                    try {
                                        label=pkgInfo.applicationInfo.loadLabel(pm).toString();
                                        if (label==null){
                                            label=pkgInfo.packageName;
                                        }
                                    }
                                    catch (Throwable ex){
                                        label=pkgInfo.packageName;
                                    }
                                    AppCacheEntry cacheEntry=new AppCacheEntry(label,pkgInfo.packageName,cacheSize);
                                    if (cacheSize>64*1024){
                                        largeEntries.add(cacheEntry);
                                    }
                                    int total=installedPackages.size();
                                    int progress;
                                    appIndex+=1;
                                    progress=appIndex*100/total;
                                    if (total>0){
                                        publishProgress(new EntryProgress(cacheEntry, progress, null, false));
                                    }
                                    scanPackage(pkgInfo.packageName);
                                    long pkgBytes=packageCacheBytes;
                                    if(pkgBytes>64*1024){
                                        cacheEntry=new AppCacheEntry(label,pkgInfo.packageName,pkgBytes);
                                        sizedEntries.add(cacheEntry);
                                    }
                                    break;
                                }
                            }
                        }
                        // Releases the polling loop in doInBackground, including when the reported
                        // package name is null or matches nothing.
                        cacheDone.set(false);
                    }
                };

                for (PackageInfo pkgInfo : installedPackages){
                    if (isCancelled()){
                        return null;
                    }
                    if (pkgInfo.packageName!=null && !pkgInfo.packageName.equals(currPkg)){
                        String pkgName=pkgInfo.packageName;
                        try{
                            @SuppressWarnings("rawtypes")
                            Class[] parameterTypes = new Class[3];
                            parameterTypes[0] = String.class;
                            parameterTypes[1] = int.class;
                            parameterTypes[2] = IPackageStatsObserver.class;

                            Class clz=pm.getClass();
                            // myUserId is static, so the receiver passed to invoke is ignored.
                            int userId=(Integer) UserHandle.class.getDeclaredMethod("myUserId").invoke(pm);
                            Method method;
                            // Android N and later use the per-user method name; both are looked up
                            // with the same (String, int, observer) signature.
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                                method=clz.getDeclaredMethod("getPackageSizeInfoAsUser",parameterTypes);
                            }
                            else{
                                method=clz.getDeclaredMethod("getPackageSizeInfo",parameterTypes);
                            }
                            // Set before invoke so that a callback arriving before the loop starts
                            // still clears it and is not missed.
                            cacheDone.set(true);
                            method.invoke(pm,pkgName,userId,statsObserver);
                            // wait until the observer has reported this package
                            while (cacheDone.get()){
                                try{
                                    Thread.sleep(10);
                                }
                                catch (Throwable ex){
                                }
                            }
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // Both lists end up in descending size order.
            Collections.sort(sizedEntries,new CacheSizeComparator());
            Collections.sort(largeEntries,new CacheSizeComparator());
            // Sent after both lists are sorted; on the UI thread this moves them into sizedApps
            // and largeApps and fires onAppsScanned.
            publishProgress(new EntryProgress(null, 100, null, true));
            // The storage phase runs only when external storage is a readable directory.
            if (externalStorage != null && externalStorage.isDirectory() && externalStorage.canRead()) {

                // A count of zero or less falls back to 10000, which keeps the later percentage
                // division from dividing by zero.
                int total=NativeFileUtil.countFiles(externalStorage.getAbsolutePath());
                NativeFileUtil.stopRunning();
                fileCount=0;
                if(total>0){
                    fileCount=total;
                }
                else{
                    fileCount=10000;
                }
                LogUtils.logMessage("get count :" + fileCount);
                List<File> toScan = new ArrayList<File>();
                toScan.add(externalStorage);
                long lastPublish= System.currentTimeMillis();
                // Used as a stack by inserting and removing at index 0, so the walk is
                // depth-first.
                while (toScan.size() > 0) {
                    if (isCancelled()) {
                        break;
                    }
                    File currDir = toScan.get(0);
                    toScan.remove(0);
                    int progress=0;
                    // E.g. 2500 scanned of 10000 gives 25; app-phase files can push the ratio past
                    // 100, hence the cap.
                    progress=scannedCount*100/fileCount;
                    if (progress>100){
                        progress=100;
                    }
                    // Path updates go out at most about every 200 ms.
                    if (System.currentTimeMillis()-lastPublish>200){
                        publishProgress(new PathProgress(currDir.getAbsolutePath(),progress));
                        lastPublish= System.currentTimeMillis();
                    }
                    if (currDir.isDirectory()) {
                        // A directory is not descended when it is excluded, was already walked in
                        // the app phase, or is a trash directory that recordDirCache has just
                        // collected in full.
                        if (isExcluded(currDir) || isScanned(currDir.getAbsolutePath()) || recordDirCache(currDir)) {
                            continue;
                        }
                        File[] files = (currDir).listFiles();
                        if (files != null) {
                            for (File f : files) {
                                toScan.add(0, f);
                            }
                        }
                    }
                    else{
                        // Excluded files count toward progress; unreadable ones do not.
                        if (isExcluded(currDir)) {
                            scannedCount++;
                            continue;
                        }
                        if (!currDir.canRead()) {
                            continue;
                        }
                        scannedCount++;
                        classifyFile(currDir);
                    }
                }
                LogUtils.logMessage("scanned:"+scannedCount);
                // A task that has been replaced stops before sorting and the APK pass.
                if (scanTask!=null && scanTask!=this){
                    return null;
                }
                Collections.sort(cacheFiles,new FilePathComparator());
                int size=apkFiles.size();
                // Walks backward and only replaces elements in place, so indexes stay valid.
                for (int index=size-1;index>=0;index--){
                    Pair<File,Boolean> pair = apkFiles.get(index);
                    File apk=pair.first;
                    PackageInfo apkInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(),0);
                    if (apkInfo!=null){
                        boolean newerThanInstalled=false;
                        for (PackageInfo pInfo : installedPackages){
                            if (pInfo.packageName.equals(apkInfo.packageName)){
                                long installedVer= CommonUtilities.isPieOrLater()?pInfo.getLongVersionCode():pInfo.versionCode;
                                long apkVer=CommonUtilities.isPieOrLater()?apkInfo.getLongVersionCode():apkInfo.versionCode;
                                // Only a strictly newer archive is flagged false; equal or older
                                // versions, and packages not installed, keep true.
                                if (installedVer<apkVer){
                                    newerThanInstalled=true;
                                }
                                break;
                            }
                        }
                        if (newerThanInstalled){
                            apkFiles.set(index,new Pair<File, Boolean>(apk,false));
                        }
                        // Only archives the package manager could parse add to apkBytes and get a
                        // packageInfos entry.
                        apkBytes+=apk.length();
                        // Points the parsed ApplicationInfo at the archive file for callers of
                        // getApplicationInfo.
                        apkInfo.applicationInfo.sourceDir=apk.getAbsolutePath();
                        apkInfo.applicationInfo.publicSourceDir=apk.getAbsolutePath();
                        packageInfos.put(apk.getAbsolutePath(),apkInfo);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            if (scanTask!=null && scanTask!=this){
                return;
            }
            // Partial results found before cancellation and not yet moved are still published to
            // sizedApps and largeApps.
            for (AppCacheEntry cacheEntry : sizedEntries){
                sizedApps.add(cacheEntry);
            }
            for (AppCacheEntry cacheEntry : largeEntries){
                largeApps.add(cacheEntry);
            }
            // scanning stays as it was here; stopScan is what clears it.
            for (ScanListener listener:listeners){
                listener.onScanCancelled();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            this.appIndex=0;
            scanning=false;
            for (ScanListener listener:listeners){
                listener.onScanFinished();
            }
            lastScanTime= System.currentTimeMillis();
        }

        @Override
        protected void onProgressUpdate(ScanProgress... values) {
            ScanProgress progress=values[0];
            if (scanTask!=null && scanTask!=this){
                return;
            }
            if (progress instanceof  EntryProgress) {
                EntryProgress entryProgress=(EntryProgress) progress;
                // Moves the task's entries once and clears its lists, so a later onCancelled
                // cannot add them again.
                if (entryProgress.finished){
                    for (AppCacheEntry cacheEntry : sizedEntries){
                        sizedApps.add(cacheEntry);
                    }
                    for (AppCacheEntry cacheEntry : largeEntries){
                        largeApps.add(cacheEntry);
                    }
                    sizedEntries.clear();
                    largeEntries.clear();
                }
                for (ScanListener listener:listeners){
                    if (entryProgress.finished){
                        listener.onAppsScanned();
                    }
                    else {
                        // Per-file updates from scanPackage also arrive here, with a null entry.
                        listener.onAppScanned((EntryProgress) progress);
                    }
                }
            }
            else{
                // Any progress other than EntryProgress is treated as a PathProgress.
                for (ScanListener listener:listeners){
                    listener.onPathScanned((PathProgress) progress);
                }
            }
        }

        boolean isScanned(String path){
            if (scannedPaths.contains(path)){
                return true;
            }
            return false;
        }

        /**
         * Marks the data folder scanned before walking, so the storage walk skips it even if it is
         * missing. It walks depth-first; a directory matching a trash pattern is measured whole
         * and not descended, and each readable file is checked against the cache and APK patterns.
         */
        void scanPackage(String pkgName){
            packageCacheBytes=0;
            String appDataPath=appDataPath(pkgName);

            scannedPaths.add(appDataPath);
            File appDataDir=new File(appDataPath);
            if (appDataDir.exists() && appDataDir.isDirectory()){
                List<File> toScan = new ArrayList<File>(1000);
                toScan.add(appDataDir);
                while (toScan.size()>0) {
                    if (isCancelled()) {
                        break;
                    }
                    File currFile = toScan.get(0);
                    toScan.remove(0);
                    if (currFile.isDirectory()) {
                        if (isExcluded(currFile) || recordSizedFile(currFile,pkgName)) {
                            continue;
                        }
                        File[] files = currFile.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                toScan.add(0, f);
                            }
                        }

                    } else {
                        // Published for every file reached, whether or not it matches.
                        publishProgress(new EntryProgress(null, 0, currFile.getAbsolutePath(), false));
                        if (isExcluded(currFile)) {
                            scannedCount ++;
                            continue;
                        }
                        if (!currFile.canRead()) {
                            continue;
                        }
                        recordCacheFile(currFile,pkgName);
                        scannedCount ++;
                    }
                }
            }
            else{
                // A data path that exists but is not a directory is counted once and logged.
                if(appDataDir.exists()){
                    scannedCount++;
                    LogUtils.logMessage("conflict app data path:" + appDataDir.getAbsolutePath());
                }
            }
        }
        /**
         * Checks only the final name, not the full path, lowercased in the default locale.
         */
        boolean isExcluded(File f){
            for (String word : excludeWords){
                if (f.getName().toLowerCase().contains(word)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Collects every readable file under a trash directory and adds its length to both
         * totalBytes and dirBytes; it publishes a path update for every entry, without throttling.
         */
        List<File> collectFiles(File parentDir){
            List<File> vector=new ArrayList<File>();
            List<File> toScan = new ArrayList<File>();
            toScan.add(parentDir);
            while (toScan.size()>0) {
                if (isCancelled()) {
                    break;
                }
                File currFile = toScan.get(0);
                int progress=0;
                progress=scannedCount*100/fileCount;
                if (progress>100){
                    progress=100;
                }
                publishProgress(new PathProgress(currFile.getAbsolutePath(),progress));
                toScan.remove(0);
                if (currFile.isDirectory()) {
                    File[] files=currFile.listFiles();
                    if (files!=null) {
                        for (File cFile : files) {
                            toScan.add(0, cFile);
                        }
                    }
                } else {
                    if (currFile.canRead()) {
                        scannedCount++;
                        vector.add(currFile);
                        totalBytes+=currFile.length();
                        dirBytes+=currFile.length();
                    }
                }
            }
            return vector;
        }
        /**
         * Returns true when the directory has been fully handled here. Only the path is
         * lowercased, so the first pattern matching, such as cacheDirRegex on "/sdcard/foo/cache",
         * wins and its file list is stored with dirBytes.
         */
        boolean recordDirCache(File f){
            if (deleteEmptyDirs && isEmptyDir(f)){
                dirCaches.put(f.getAbsolutePath(),null);
                return true;
            }
            for (String patt : trashPatterns){
                if (f.getAbsolutePath().toLowerCase().matches(patt)){
                    dirBytes=0;
                    List<File> vector=collectFiles(f);
                    dirCaches.put(f.getAbsolutePath(),new Pair<Long,List<File>>(dirBytes,vector));
                    return true;
                }
            }
            return false;
        }

        private synchronized boolean isEmptyDir(File f) {
            return f.listFiles().length == 0;
        }

        /**
         * Lowercases both path and pattern; a match appends (bytes, path) for the package, adds
         * the bytes to packageCacheBytes and returns true so the caller does not descend.
         */
        boolean recordSizedFile(File f, String pkgName){
            if (deleteEmptyDirs && isEmptyDir(f)){
                if (!sizedFilesByPackage.containsKey(pkgName)){
                    sizedFilesByPackage.put(pkgName, new ArrayList<>());
                }
                List<Pair<Long,String>> entries=sizedFilesByPackage.get(pkgName);
                entries.add(new Pair<Long, String>(0l,f.getAbsolutePath()));
                return true;
            }
            for (String patt : trashPatterns){
                if (f.getAbsolutePath().toLowerCase().matches(patt.toLowerCase())){
                    long size=measureSize(f);
                    packageCacheBytes+=size;
                    if (!sizedFilesByPackage.containsKey(pkgName)){
                        sizedFilesByPackage.put(pkgName, new ArrayList<>());
                    }
                    List<Pair<Long,String>> entries=sizedFilesByPackage.get(pkgName);
                    entries.add(new Pair<Long, String>(size,f.getAbsolutePath()));
                    return true;
                }
            }
            return false;
        }

        /**
         * Cache patterns are tried before the APK pattern, so a path matching both is treated as a
         * cache file; APKs found in data folders join the global apkFiles with flag true.
         */
        boolean recordCacheFile(File f,String pkgName){
            for (String patt : cachePatterns){
                if (f.getAbsolutePath().matches(patt)){
                    if (!filesByPackage.containsKey(pkgName)){
                        filesByPackage.put(pkgName,new ArrayList<File>());
                    }
                    List<File> selfScanFiles=filesByPackage.get(pkgName);
                    selfScanFiles.add(f);
                    packageCacheBytes+=f.length();
                    return true;
                }
            }
            if (f.getAbsolutePath().matches(apkPattern)){
                apkFiles.add(new Pair<File, Boolean>(f,true));
                return true;
            }
            return false;
        }

        /**
         * Same order as recordCacheFile, but matches go to the global cacheFiles and add to
         * totalBytes.
         */
        boolean classifyFile(File f){
            for (String patt : cachePatterns){
                if (f.getAbsolutePath().matches(patt)){
                    cacheFiles.add(f);
                    totalBytes+=f.length();
                    return true;
                }
            }
            if (f.getAbsolutePath().toLowerCase().matches(apkPattern)){
                apkFiles.add(new Pair<File, Boolean>(f,true));
                return true;
            }
            return false;
        }
        /**
         * Returns the total length of readable files under f, also counting them into
         * scannedCount; on cancellation it returns the bytes summed so far.
         */
        long measureSize(File f){
            long size=0;
            List<File> toScan = new ArrayList<File>();
            toScan.add(f);
            while (toScan.size()>0) {
                if (isCancelled()) {
                    break;
                }
                File currFile = toScan.get(0);
                toScan.remove(0);
                if (currFile.isDirectory()) {
                    File[] files=currFile.listFiles();
                    if (files!=null) {
                        for (File cFile : files) {
                            toScan.add(0, cFile);
                        }
                    }
                } else {
                    if (currFile.canRead()) {
                        scannedCount++;
                        size+=currFile.length();
                    }
                }
            }
            return size;
        }
    }

    /**
     * Orders larger sizes first; a null element sorts before a non-null one.
     */
    private class CacheSizeComparator implements Comparator<AppCacheEntry>{

        @Override
        public int compare(AppCacheEntry l, AppCacheEntry r) {
            int result=0;
            if (l!=null && r!=null) {
                if (l.size > r.size) {
                    result = -1;
                } else if (l.size < r.size) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
            else if (l!=null && r==null){
                result=1;
            }
            else if (l==null && r!=null){
                result=-1;
            }
            return result;
        }
    }

    /**
     * Negates the locale collator's result to get descending order; a pair with a null compares as
     * equal.
     */
    private class ReverseStringComparator implements Comparator<String>{

        @Override
        public  int compare(final String l, final String r) {
            int result=0;
            if (l!=null && r!=null) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                result=-collator.compare(l, r);
            }
            return result;
        }
    }

    /**
     * Descending locale collation of absolute paths; a pair with a null compares as equal.
     */
    private class FilePathComparator implements Comparator<File>{

        @Override
        public int compare(File l, File r) {
            int result=0;
            if (l!=null && r!=null) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                result = -collator.compare(l.getAbsolutePath(), r.getAbsolutePath());
            }
            return result;
        }
    }

    /**
     * Clears result collections only; byte counters and listeners are left as they are, and
     * startScan zeroes the counters separately.
     */
    public void reset() {
        largeApps.clear();
        sizedApps.clear();
        scannedPaths.clear();
        sizedFilesByPackage.clear();
        filesByPackage.clear();
        dirCaches.clear();
        cacheFiles.clear();
        apkFiles.clear();
        packageInfos.clear();
    }

    /**
     * Returns null for any path the APK pass did not parse.
     */
    public ApplicationInfo getApplicationInfo(String apkPath){
        PackageInfo info=packageInfos.get(apkPath);
        ApplicationInfo appInfo=null;
        if (info!=null){
            appInfo=info.applicationInfo;
        }
        return appInfo;
    }
    /**
     * Returns the live list; entries are (file, not newer than installed).
     */
    public List<Pair<File,Boolean>> getApkFiles(){
        return apkFiles;
    }

    /**
     * Filters sizedApps, not largeApps, into a new list on each call, keeping only entries above
     * 64 KiB.
     */
    public List<AppCacheEntry> getLargeAppCaches() {
        List<AppCacheEntry> large=new ArrayList<>();
        for (AppCacheEntry cacheEntry:this.sizedApps){
            if (cacheEntry.size>64*1024){
                large.add(cacheEntry);
            }
        }
        return large;
    }

    String appDataPath(String pkgName){
        return appDataRoot+"/"+pkgName;
    }
    String cacheDirPath(String pkgName){
        return appDataRoot+"/"+pkgName+"/cache";
    }
}
