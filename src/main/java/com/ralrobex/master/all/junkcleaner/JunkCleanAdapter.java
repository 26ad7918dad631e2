/*
 * Feeds an expandable RecyclerView with junk-cleaning results. There are up to four groups: app
 * caches, junk folders, junk files and APK files, and each has selectable child rows. Row data is
 * read on demand from the CacheScanner singleton, and every accessor gives null or zero while a
 * scan is running. rebuild() decides which groups exist, preselects entries and sums totalSize
 * after a scan. Checkbox clicks on rows and headers then edit the four selection sets, and
 * getSelectedPaths hands out one set per cleaning phase. During cleaning, setCleaningState hides
 * every child row and setProgress feeds the progress view on the header of the active phase.
 */
package com.ralrobex.master.all.junkcleaner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.junkcleaner.group.GroupHolder;
import com.ralrobex.master.all.junkcleaner.junkitem.JunkItemHolder;
import com.ralrobex.master.all.utils.ImageUtils;
import com.rennovan.commonresource.commonutils.CommonUtilities;
import com.rennovan.commonresource.widget.expandable.ExpandableRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Group and child holders are typed as plain RecyclerView.ViewHolder and cast to GroupHolder or
 * JunkItemHolder in the bind methods, so the two create methods must keep returning those classes.
 */
public class JunkCleanAdapter extends ExpandableRecyclerAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>{
    // Group types, also used as the child view types of each group
    private static final int TYPE_APP_CACHE =  0x00000001;
    private static final int TYPE_JUNK_FOLDER = 0x00000002;
    private static final int TYPE_JUNK_FILE = 0x00000003;
    private static final int TYPE_APKS = 0x00000004;

    /**
     * Group position is the index into this list, so a group's type is
     * cleaningTypes.get(position). rebuild fills it in the fixed order app cache, folders, files,
     * APKs and skips empty categories. With no app caches but some folders, group 0 is
     * TYPE_JUNK_FOLDER.
     */
    private List<Integer> cleaningTypes = new ArrayList<>();
    /**
     * Holds package names. The three sets below hold folder strings from getSortedCacheDirs() and
     * absolute file paths, which are the keys getSelectedPaths hands out.
     */
    private Set<String> selectedAppPackages = new HashSet<>();
    private Set<String> selectedJunkFolders = new HashSet<>();
    private Set<String> selectedJunkFiles = new HashSet<>();
    private Set<String> selectedApks = new HashSet<>();
    /**
     * Snapshot of folder strings taken by refreshFolders. The other categories query the scanner
     * on every call, but folder rows, counts and folder select-all use this copy as of the last
     * refresh.
     */
    List<String> folderPaths = new ArrayList<>();

    /**
     * Bytes summed by rebuild over all four categories, unselected APKs included. Toggling
     * selections does not change it.
     */
    private long totalSize = 0;

    /**
     * Phases of a cleaning run. Each of the four middle values matches one group type and picks
     * both the set getSelectedPaths returns and the progress field setProgress writes.
     */
    public enum CleaningState {
        CLEANING_NONE,
        CLEANING_APP_CACHE,
        CLEANING_JUNK_FOLDER,
        CLEANING_JUNK_FILE,
        CLEANING_APKS,
        CLEANING_DONE
    }
    /**
     * Any value other than CLEANING_NONE makes getChildrenCount report zero, so every group shows
     * only its header.
     */
    CleaningState cleaningState = CleaningState.CLEANING_NONE;

    /**
     * Per-phase progress as passed to setProgress. A header whose value is exactly 100 drops its
     * count and size and shows the done icon instead of a check state. rebuild resets all four to
     * 0.
     */
    int appCacheProgress = 0;
    int junkFolderProgress = 0;
    int junkFileProgress = 0;
    int apkProgress = 0;

    /**
     * Compares against the live scanner list. While a scan runs getAppCount is 0, so this returns
     * false even when packages are selected.
     */
    public boolean isAllAppCacheSelected() {
        return (selectedAppPackages.size() > 0 && (selectedAppPackages.size() == getAppCount()));
    }

    /**
     * Adds each entry's size field. A null list yields 0 bytes before formatting with
     * ImageUtils.formatSize.
     */
    String formatAppSize(List<CacheScanner.AppCacheEntry> appCacheEntries) {
        long size = 0;
        if (appCacheEntries != null) {
            for (CacheScanner.AppCacheEntry entry : appCacheEntries) {
                size += entry.size;
            }
        }
        return ImageUtils.formatSize(size);
    }

    /**
     * Returns null when there is no scanner instance or a scan is in progress. bindApkItem then
     * falls back to the generic APK drawable.
     */
    ApplicationInfo getAppInfo(String apkPath) {
        CacheScanner scanner = CacheScanner.getInstance();
        if (scanner != null && !scanner.isScanning()){
            return scanner.getApplicationInfo(apkPath);
        }
        return null;
    }

    /**
     * Only the upper bound of childPosition is checked here. Null comes back when the list is
     * unavailable or too short.
     */
    Pair<File, Boolean> getFileEntry(int childPosition) {
        List<Pair<File, Boolean>> list = getFileEntries();
        if (list != null && list.size() > childPosition) {
            return list.get(childPosition);
        }
        return null;
    }

    /**
     * Each pair holds an APK file and a flag. bindApkItem shows the flag as installed or not
     * installed, and rebuild preselects only entries whose flag is true.
     */
    List<Pair<File, Boolean>> getFileEntries() {
        CacheScanner scanner = CacheScanner.getInstance();
        if (scanner != null && !scanner.isScanning()){
            return scanner.getApkFiles();
        }
        return null;
    }

    /**
     * Both ends of the index are checked, so a negative or too-large position gives null rather
     * than an exception.
     */
    CacheScanner.AppCacheEntry getAppItem(int childPosition) {
        List<CacheScanner.AppCacheEntry> appCacheEntries = getAppItems();
        if (appCacheEntries != null && childPosition >= 0 && appCacheEntries.size() > childPosition ) {
            return appCacheEntries.get(childPosition);
        }
        return null;
    }

    /**
     * All scanner-backed list getters follow this rule: read the singleton live and return null
     * when it is absent or scanning. Counts therefore fall to zero mid-scan.
     */
    List<CacheScanner.AppCacheEntry> getAppItems() {
        CacheScanner scanner = CacheScanner.getInstance();
        if (scanner != null && !scanner.isScanning()){
            return scanner.getLargeAppCaches();
        }
        return null;
    }

    /**
     * A null list counts as empty, so getChildrenCount can use the result directly.
     */
    int getAppCount() {
        int count = 0;
        List<CacheScanner.AppCacheEntry> appCacheEntries = getAppItems();
        if (appCacheEntries != null ) {
            count = appCacheEntries.size();
        }
        return count;
    }

    /**
     * Same null-as-empty rule as getAppCount, applied to the APK pairs.
     */
    int getFileEntryCount() {
        int count = 0;
        List<Pair<File, Boolean>> list = getFileEntries();
        if (list != null ) {
            count = list.size();
        }
        return count;
    }

    File getJunkFile(int position) {
        List<File> list = getJunkFiles();
        if (list != null && list.size() > position) {
            return list.get(position);
        }
        return null;
    }

    List<File> getJunkFiles() {
        CacheScanner scanner = CacheScanner.getInstance();
        if (scanner != null && !scanner.isScanning()){
            return scanner.getCacheFiles();
        }
        return null;
    }

    /**
     * Same null-as-empty rule, applied to the scanner's junk file list.
     */
    int getJunkFileCount() {
        int count = 0;
        List<File> files = getJunkFiles();
        if (files != null) {
            count = files.size();
        }
        return count;
    }

    /**
     * Reads the cached snapshot, not the scanner, so it is 0 until refreshFolders first succeeds.
     */
    int getFolderCount() {
        return folderPaths.size();
    }

    /**
     * The snapshot is replaced only when the scanner is present and idle. Otherwise the previous
     * folderPaths survives unchanged.
     */
    void refreshFolders() {
        CacheScanner scanner = CacheScanner.getInstance();
        if (scanner != null && !scanner.isScanning()){
            folderPaths =  scanner.getSortedCacheDirs();
        }
    }

    /**
     * The size comes from the scanner's own total rather than from the strings in folderPaths. It
     * is 0 when the scanner is absent or busy.
     */
    long getFolderSize() {
        long size = 0;
        CacheScanner scanner = CacheScanner.getInstance();
        if (scanner != null && !scanner.isScanning()){
            size = scanner.getTotalCacheSize();
        }
        return size;
    }

    // Last path segment; a trailing slash is stripped first
    String getBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('/');
        if (index < 0) {
            return fileName;
        }
        // The index > 0 guard stops the recursion when the only slash is at position 0. Example:
        // "/sdcard/Download/" loses its trailing slash and recurses on "/sdcard/Download", whose
        // last slash is at index 7, giving "Download".
        if (index > 0 && index == (fileName.length() - 1)) {
            return getBaseName(fileName.substring(0, fileName.length() - 1));
        }
        return fileName.substring(index + 1);
    }

    /**
     * Copies the chosen set into a new list, so callers can iterate while the user keeps toggling.
     * Order follows the HashSet and is unspecified. CLEANING_NONE and CLEANING_DONE return an
     * empty list, and for CLEANING_APP_CACHE the strings are package names.
     */
    public List<String> getSelectedPaths(CleaningState cleaningState) {
        List<String> paths = new ArrayList<>();
        Set<String> selections = null;
        switch (cleaningState) {
            case CLEANING_APP_CACHE:
                selections = selectedAppPackages;
                break;
            case CLEANING_JUNK_FOLDER:
                selections = selectedJunkFolders;
                break;
            case CLEANING_JUNK_FILE:
                selections = selectedJunkFiles;
                break;
            case CLEANING_APKS:
                selections = selectedApks;
                break;
            default:
                break;
        }
        if (selections != null) {
            for (String pkg : selections) {
                paths.add(pkg);
            }
        }
        return paths;
    }

    /**
     * File.length reads the file system at call time, so the total reflects current sizes, not the
     * sizes at scan time.
     */
    String formatFileEntriesSize(List<Pair<File, Boolean>> fileEntries) {
        long size = 0;
        if (fileEntries != null) {
            for (Pair<File, Boolean> entry : fileEntries) {
                size += entry.first.length();
            }
        }
        return ImageUtils.formatSize(size);
    }

    /**
     * Counts come from live data per group type. For example, a TYPE_JUNK_FILE group whose scanner
     * list holds 12 files reports 12 children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (cleaningState != CleaningState.CLEANING_NONE) {
            return 0;
        }
        int childCount = 0;
        int type = getGroupViewType(groupPosition);
        switch (type) {
            case TYPE_APP_CACHE:
                childCount = getAppCount();
                break;
            case TYPE_JUNK_FOLDER:
                childCount = getFolderCount();
                break;
            case TYPE_JUNK_FILE:
                childCount = getJunkFileCount();
                break;
            case TYPE_APKS:
                childCount = getFileEntryCount();
                break;
            default:
                break;
        }
        return childCount;
    }

    /**
     * Same live File.length summing as formatFileEntriesSize, for the plain junk file list.
     */
    String formatJunkFilesSize(List<File> files) {
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return ImageUtils.formatSize(size);
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * True only when rebuild created at least one group and the summed size is above zero. A
     * category made only of zero-byte files therefore gives false.
     */
    public boolean hasData() {
        return (cleaningTypes.size() > 0 && getTotalSize() > 0);
    }

    /**
     * Any unknown group type falls back to TYPE_APP_CACHE, so onBindChildViewHolder binds such
     * rows as app rows.
     */
    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        switch (getGroupViewType(groupPosition)) {
            case TYPE_JUNK_FILE :
                return TYPE_JUNK_FILE;
            case TYPE_JUNK_FOLDER :
                return TYPE_JUNK_FOLDER;
             case TYPE_APKS :
                return TYPE_APKS;
            default:
                return TYPE_APP_CACHE;
        }
    }

    @Override
    public int getGroupCount() {
        return cleaningTypes.size();
    }

    /**
     * ArrayList.get throws for a position beyond the groups rebuild created.
     */
    @Override
    public int getGroupViewType(int groupPosition) {
        return cleaningTypes.get(groupPosition);
    }

    /**
     * Binds one app row: icon, name with its formatted cache size, and a checkbox mirroring
     * selectedAppPackages. Tapping the row itself opens the app's settings through
     * ImageUtils.openAppSettings.
     */
    void bindAppItem(final JunkItemHolder itemHolder, final int groupPosition, final int childPosition) {
        itemHolder.checkBox.setVisibility(View.VISIBLE);
        Context context;
        // Glide.with ties the image load to the lifecycle of the context chosen here, either the
        // application context or the view's own context.
        if (CommonUtilities.useApplicationContext()) {
            context = itemHolder.itemView.getContext().getApplicationContext();
        } else {
            context = itemHolder.itemView.getContext();
        }
        PackageManager pm = context.getPackageManager();
        final CacheScanner.AppCacheEntry appItem = getAppItem(childPosition);
        if (appItem != null) {
            // getApplicationInfo throws when the package is no longer installed. The catch
            // swallows that, leaving whatever icon the recycled holder already showed.
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(appItem.packageName, 0);
                Glide.with(context)
                        .load(appInfo)
                        .into(itemHolder.icon);
            } catch (Throwable t) {
            }
            // The size is appended in parentheses with no space, giving the form name(size).
            String appName = appItem.name + "(" +  ImageUtils.formatSize(appItem.size) + ")";
            itemHolder.title.setText(appName);
            if (selectedAppPackages.contains(appItem.packageName)) {
                itemHolder.checkBox.setImageResource(R.drawable.checked);
            } else {
                itemHolder.checkBox.setImageResource(R.drawable.unchecked);
            }
            // The listener captures the positions at bind time. It toggles membership of the
            // package name and then rebinds only this child row, not the group header.
            itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedAppPackages.contains(appItem.packageName)) {
                        selectedAppPackages.remove(appItem.packageName);
                    } else {
                        selectedAppPackages.add(appItem.packageName);
                    }
                    notifyChildChanged(groupPosition, childPosition);
                }
            });
            itemHolder.itemView.setOnClickListener((v) ->  ImageUtils.openAppSettings(v.getContext().getApplicationContext(), appItem.packageName));
        }
    }

    /**
     * The title is the install label in parentheses followed by the base name. For label L and
     * file /sdcard/x.apk, the title is "(L)x.apk".
     */
    void bindApkItem(final JunkItemHolder itemHolder, final int groupPosition, final int childPosition) {
        Pair<File, Boolean> fileItemPair = getFileEntry(childPosition);
        if (fileItemPair == null) {
            return;
        }
        final File file = fileItemPair.first;
        Context context;
        if (CommonUtilities.useApplicationContext()) {
            context = itemHolder.itemView.getContext().getApplicationContext();
        } else {
            context = itemHolder.itemView.getContext();
        }
        // ApplicationInfo from the scanner lets Glide draw the APK's own icon. Without it, for
        // example during a scan, the generic APK drawable is used.
        final ApplicationInfo info = getAppInfo(file.getAbsolutePath());
        if (info != null) {
            try {
                Glide.with(context)
                        .load(info)
                        .into(itemHolder.icon);
            } catch (Throwable t) {
            }
        } else {
            itemHolder.icon.setImageResource(R.drawable.app_apk);
        }
        String installedLabel;
        if (fileItemPair.second) {
            installedLabel = "("+ itemHolder.itemView.getContext().getResources().getString(R.string.installed) + ")";

        } else {
            installedLabel = "("+ itemHolder.itemView.getContext().getResources().getString(R.string.not_installed) + ")";
        }
        String fileName = installedLabel + getBaseName(file.getAbsolutePath());
        itemHolder.title.setText(fileName);
        // Selection keys are absolute paths, the same keys rebuild and the APK header toggle
        // store.
        if (selectedApks.contains(file.getAbsolutePath())) {
            itemHolder.checkBox.setImageResource(R.drawable.checked);
        } else {
            itemHolder.checkBox.setImageResource(R.drawable.unchecked);
        }
        // Clicks go through toggleApkSelection, which also sets the checkbox image directly before
        // the row is rebound.
        itemHolder.checkBox.setOnClickListener((view) -> toggleApkSelection(file, itemHolder, groupPosition, childPosition, view));
    }

    /**
     * Only files ending in .png, .jpg or .gif get a thumbnail, which Glide loads from a file Uri.
     * Every other file shows a fixed drawable.
     */
    void bindJunkFileItem(final JunkItemHolder itemHolder, final int groupPosition, final int childPosition) {
        itemHolder.checkBox.setVisibility(View.VISIBLE);
        final File file = getJunkFile(childPosition);
        if (file == null) {
            return;
        }
        // Lower-casing first lets a name such as "IMG.PNG" match ".png".
        String fileName = file.getAbsolutePath().toLowerCase();
        if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".gif")) {
            Context context;
            if (CommonUtilities.useApplicationContext()) {
                context = itemHolder.itemView.getContext().getApplicationContext();
            } else {
                context = itemHolder.itemView.getContext();
            }
            Glide.with(context).load(Uri.fromFile(file)).into(itemHolder.icon);
        } else {
            itemHolder.icon.setImageResource(R.drawable.ic_apk_icon);
        }
        itemHolder.title.setText(getBaseName(file.getAbsolutePath()));
        // Absolute path is the key, matching the paths rebuild and the junk file header add to
        // selectedJunkFiles.
        if (selectedJunkFiles.contains(file.getAbsolutePath())) {
            itemHolder.checkBox.setImageResource(R.drawable.checked);
        } else {
            itemHolder.checkBox.setImageResource(R.drawable.unchecked);
        }
        itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedJunkFiles.contains(file.getAbsolutePath())) {
                    selectedJunkFiles.remove(file.getAbsolutePath());
                } else {
                    selectedJunkFiles.add(file.getAbsolutePath());
                }
                notifyChildChanged(groupPosition, childPosition);
            }
        });
    }

    /**
     * Reads folderPaths directly instead of the scanner. The folder icon is set before the bounds
     * check, so even a row that returns early shows it.
     */
    void bindFolderItem(final JunkItemHolder itemHolder, final int groupPosition, final int childPosition) {
        itemHolder.icon.setImageResource(R.drawable.ic_folder);
        if (folderPaths == null || folderPaths.size() <= childPosition) {
            return;
        }
        final String path = folderPaths.get(childPosition);
        if (path == null) {
            return;
        }
        // The full folder string is shown as the title; getBaseName is not applied here.
        itemHolder.title.setText(path);
        if (selectedJunkFolders.contains(path)) {
            itemHolder.checkBox.setImageResource(R.drawable.checked);
        } else {
            itemHolder.checkBox.setImageResource(R.drawable.unchecked);
        }
        itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedJunkFolders.contains(path)) {
                    selectedJunkFolders.remove(path);
                } else {
                    selectedJunkFolders.add(path);
                }
                notifyChildChanged(groupPosition, childPosition);
            }
        });
    }

    /**
     * Header has three looks. During the app cache phase, the progress view replaces the checkbox.
     * Otherwise, at progress 100 it shows the done icon and a bare title. Below 100 the checkbox
     * shows checked if any package is selected, and the title gains the count and size.
     */
    void bindAppCacheHeader(final GroupHolder groupHolder, final int position) {
        boolean bExtendable = false;
        if (cleaningState == CleaningState.CLEANING_APP_CACHE) {
            groupHolder.progressView.setProgress(appCacheProgress);
            groupHolder.progressView.setVisibility(View.VISIBLE);
            groupHolder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            groupHolder.progressView.setVisibility(View.INVISIBLE);
            groupHolder.checkBox.setVisibility(View.VISIBLE);
            if (appCacheProgress != 100) {
                bExtendable = true;
                if (selectedAppPackages != null && selectedAppPackages.size() > 0) {
                    groupHolder.checkBox.setImageResource(R.drawable.checked);
                } else {
                    groupHolder.checkBox.setImageResource(R.drawable.unchecked);
                }
            } else {
                // Padding is cleared so the done icon fills the checkbox view.
                groupHolder.checkBox.setPadding(0, 0, 0, 0);
                groupHolder.checkBox.setImageResource(R.drawable.icon_btn_setting_ok);
            }
        }
        // Fetched once per bind and captured by the click listener, so select-all uses the app
        // list that was current when the header was bound.
        final List<CacheScanner.AppCacheEntry> appItems = getAppItems();
        groupHolder.icon.setImageResource(R.drawable.ic_app);
        groupHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header checkbox toggles between none and all. If even one package is selected, a
                // tap clears the set; otherwise every app in appItems is selected. Example with
                // five apps: two selected, tap, zero selected; tap again, five selected.
                if ((selectedAppPackages != null) && (selectedAppPackages.size() > 0)) {
                    selectedAppPackages.clear();
                } else {
                    if (selectedAppPackages == null) {
                        selectedAppPackages = new HashSet<>();
                    }
                    selectedAppPackages.clear();
                    if (appItems != null) {
                        for (CacheScanner.AppCacheEntry item : appItems) {
                            selectedAppPackages.add(item.packageName);
                        }
                    }
                }
                notifyGroupChanged(position);
            }
        });
        String appTitle = groupHolder.itemView.getContext().getString(R.string.apps_cache);
        int appCount = 0;
        if (bExtendable) {
            if (appItems != null) {
                appCount = appItems.size();
            }
            // Title takes the form name(count)(size). Three apps with formatted total S give the
            // apps_cache string followed by "(3)(S)".
            appTitle = appTitle + "(";
            appTitle = appTitle + appCount;
            appTitle = appTitle + ")";
            appTitle = appTitle + "(";
            appTitle = appTitle + formatAppSize(appItems);
            appTitle = appTitle + ")";
        }
        groupHolder.title.setText(appTitle);
    }

    /**
     * Same three-look header as the app cache group, driven by apkProgress and selectedApks.
     */
    void bindApkHeader(final GroupHolder groupHolder, final int position) {
        boolean bExtendable = false;
        if (cleaningState == CleaningState.CLEANING_APKS) {
            groupHolder.progressView.setProgress(apkProgress);
            groupHolder.progressView.setVisibility(View.VISIBLE);
            groupHolder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            groupHolder.progressView.setVisibility(View.INVISIBLE);
            groupHolder.checkBox.setVisibility(View.VISIBLE);
            if (apkProgress != 100) {
                bExtendable = true;
                if (selectedApks != null && selectedApks.size() > 0) {
                    groupHolder.checkBox.setImageResource(R.drawable.checked);
                } else {
                    groupHolder.checkBox.setImageResource(R.drawable.unchecked);
                }
            } else {
                groupHolder.checkBox.setPadding(0, 0, 0, 0);
                groupHolder.checkBox.setImageResource(R.drawable.icon_btn_setting_ok);
            }
        }
        final List<Pair<File, Boolean>> entries = getFileEntries();
        groupHolder.icon.setImageResource(R.drawable.ic_apk);
        groupHolder.checkBox.setOnClickListener((v) -> {
            if ((selectedApks != null) && (selectedApks.size() > 0)) {
                selectedApks.clear();
            } else {
                // Select-all adds every APK path, not-installed ones included, whereas rebuild
                // preselects only installed ones.
                if (entries != null) {
                    for (Pair<File, Boolean> item : entries) {
                        selectedApks.add(item.first.getAbsolutePath());
                    }
                }
            }
            notifyGroupChanged(position);
        });
        String title = groupHolder.itemView.getContext().getString(R.string.apk_not_used);
        int count = 0;
        if (bExtendable) {
            if (entries != null) {
                count = entries.size();
            }
            title = title + "(";
            title = title + count;
            title = title + ")";
            title = title + "(";
            title = title + formatFileEntriesSize(entries);
            title = title + ")";
        }
        groupHolder.title.setText(title);
    }
    /**
     * Junk file header. The file list is read before the state check and captured by the listener
     * for select-all.
     */
    void bindJunkFileHeader(final GroupHolder groupHolder, final int position) {
        boolean bExtendable = false;
        final List<File> junkFiles = getJunkFiles();
        if (cleaningState == CleaningState.CLEANING_JUNK_FILE) {
            groupHolder.progressView.setProgress(junkFileProgress);
            groupHolder.progressView.setVisibility(View.VISIBLE);
            groupHolder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            groupHolder.progressView.setVisibility(View.INVISIBLE);
            groupHolder.checkBox.setVisibility(View.VISIBLE);
            if (junkFileProgress != 100) {
                bExtendable = true;
                if (selectedJunkFiles != null && selectedJunkFiles.size() > 0) {
                    groupHolder.checkBox.setImageResource(R.drawable.checked);
                } else {
                    groupHolder.checkBox.setImageResource(R.drawable.unchecked);
                }
            } else {
                groupHolder.checkBox.setPadding(0, 0, 0, 0);
                groupHolder.checkBox.setImageResource(R.drawable.icon_btn_setting_ok);
            }
        }
        groupHolder.icon.setImageResource(R.drawable.ic_apk_file);
        groupHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((selectedJunkFiles != null) && (selectedJunkFiles.size() > 0)) {
                    selectedJunkFiles.clear();
                } else {
                    selectedJunkFiles.clear();
                    if (junkFiles != null) {
                        for (File item : junkFiles) {
                            selectedJunkFiles.add(item.getAbsolutePath());
                        }
                    }
                }
                notifyGroupChanged(position);
            }
        });
        // Count and size follow the same name(count)(size) pattern, with the size summed from
        // current file lengths.
        String title = groupHolder.itemView.getContext().getString(R.string.junk_files);
        int count = 0;
        if (bExtendable) {
            if (junkFiles != null) {
                count = junkFiles.size();
            }
            title = title + "(";
            title = title + count;
            title = title + ")";
            title = title + "(";
            title = title + formatJunkFilesSize(junkFiles);
            title = title + ")";
        }
        groupHolder.title.setText(title);
    }

    /**
     * Folder header. Its select-all reads folderPaths when clicked rather than a list captured at
     * bind time, and its size comes from getFolderSize.
     */
    void bindJunkFolderHeader(final GroupHolder groupHolder, final int position) {
        boolean bExtendable = false;
        if (cleaningState == CleaningState.CLEANING_JUNK_FOLDER) {
            groupHolder.progressView.setProgress(junkFolderProgress);
            groupHolder.progressView.setVisibility(View.VISIBLE);
            groupHolder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            groupHolder.progressView.setVisibility(View.INVISIBLE);
            groupHolder.checkBox.setVisibility(View.VISIBLE);
            if (junkFolderProgress != 100) {
                bExtendable = true;
                if (selectedJunkFolders != null && selectedJunkFolders.size() > 0) {
                    groupHolder.checkBox.setImageResource(R.drawable.checked);
                } else {
                    groupHolder.checkBox.setImageResource(R.drawable.unchecked);
                }
            } else {
                groupHolder.checkBox.setPadding(0, 0, 0, 0);
                groupHolder.checkBox.setImageResource(R.drawable.icon_btn_setting_ok);
            }
        }
        groupHolder.icon.setImageResource(R.drawable.ic_folder_folder);
        groupHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((selectedJunkFolders != null) && (selectedJunkFolders.size() > 0)) {
                    selectedJunkFolders.clear();
                } else {
                    selectedJunkFolders.clear();
                    for (String item : folderPaths) {
                        selectedJunkFolders.add(item);
                    }
                }
                notifyGroupChanged(position);
            }
        });
        // For folders the count is the snapshot size while the byte figure is the scanner's total
        // cache size.
        String title = groupHolder.itemView.getContext().getString(R.string.junk_files_folder);
        int count = 0;
        if (bExtendable) {
            count = getFolderCount();
            title = title + "(";
            title = title + count;
            title = title + ")";
            title = title + "(";
            title = title + ImageUtils.formatSize(getFolderSize());
            title = title + ")";
        }
        groupHolder.title.setText(title);
    }

    /**
     * notifyDataSetChanged makes every group recount its children. Any phase other than
     * CLEANING_NONE therefore collapses all groups to headers.
     */
    public void setCleaningState(CleaningState cleaningState) {
        this.cleaningState = cleaningState;
        notifyDataSetChanged();
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition) {
        // Cast holds because onCreateChildViewHolder builds a JunkItemHolder for every view type.
        final JunkItemHolder itemHolder = (JunkItemHolder)holder;

        int type = getChildViewType(groupPosition, childPosition);
        switch (type) {
            case TYPE_APP_CACHE:
                bindAppItem(itemHolder, groupPosition, childPosition);
                break;
            case TYPE_JUNK_FOLDER:
                bindFolderItem(itemHolder, groupPosition, childPosition);
                break;
            case TYPE_JUNK_FILE:
                bindJunkFileItem(itemHolder, groupPosition, childPosition);
                break;
            case TYPE_APKS:
                bindApkItem(itemHolder, groupPosition, childPosition);
                break;
            default:
                break;
        }
    }

    /**
     * Only stores the value and issues no notify. The header's progress view picks it up on its
     * next bind, such as the one setCleaningState triggers.
     */
    public void setProgress(CleaningState cleaningState, int progress) {
        switch(cleaningState) {
            case CLEANING_APP_CACHE:
                appCacheProgress = progress;
                break;
            case CLEANING_JUNK_FOLDER:
                junkFolderProgress = progress;
                break;
            case CLEANING_JUNK_FILE:
                junkFileProgress = progress;
                break;
            case CLEANING_APKS:
                apkProgress = progress;
                break;
            default:
                break;
        }
    }

    @Override
    public void onBindGroupViewHolder(RecyclerView.ViewHolder viewHolder, int groupPosition) {
        View.OnClickListener onGroupClickListener = (view -> toggleGroup(groupPosition, view));

        GroupHolder groupHolder = (GroupHolder)viewHolder;

        // Arrow is hidden for empty groups, which includes every group once cleaningState leaves
        // CLEANING_NONE.
        if (getChildrenCount(groupPosition) == 0) {
            groupHolder.arrow.setVisibility(View.INVISIBLE);
        } else {
            groupHolder.arrow.setVisibility(View.VISIBLE);
            if (isGroupExpanded(groupPosition)) {
                groupHolder.arrow.setImageResource(R.drawable.icon_arrow_up);
            } else {
                groupHolder.arrow.setImageResource(R.drawable.icon_arrow_down);
            }
        }

        // A tap anywhere on the header row toggles expansion; the checkbox keeps its own
        // select-all listener set by the per-type binder.
        viewHolder.itemView.setOnClickListener(onGroupClickListener);
        // For the four known types, the binder that runs next sets the checkbox image again from
        // its own progress value.
        if (cleaningState == CleaningState.CLEANING_DONE) {
            groupHolder.checkBox.setImageResource(R.drawable.icon_btn_setting_ok);
        }

        int type = getGroupViewType(groupPosition);
        switch (type) {
            case TYPE_APP_CACHE:
                bindAppCacheHeader(groupHolder, groupPosition);
                break;
            case TYPE_JUNK_FOLDER:
                bindJunkFolderHeader(groupHolder, groupPosition);
                break;
            case TYPE_JUNK_FILE:
                bindJunkFileHeader(groupHolder, groupPosition);
                break;
            case TYPE_APKS:
                bindApkHeader(groupHolder, groupPosition);
                break;
            default:
                break;
        }
    }

    /**
     * The checkbox image is switched immediately, then the row is rebound from the updated set
     * using the file's absolute path as key.
     */
    private void toggleApkSelection(File file, JunkItemHolder itemHolder, int groupPosition, int childPosition, View view) {
        if (selectedApks.contains(file.getAbsolutePath())) {
            selectedApks.remove(file.getAbsolutePath());
            itemHolder.checkBox.setImageResource(R.drawable.unchecked);
        } else {
            selectedApks.add(file.getAbsolutePath());
            itemHolder.checkBox.setImageResource(R.drawable.checked);
        }
        notifyChildChanged(groupPosition, childPosition);
    }

    /**
     * Flips expansion, then refreshes the header so the arrow switches between its up and down
     * images.
     */
    private void toggleGroup(int groupPosition, View view) {
        if (isGroupExpanded(groupPosition)) {
            collapseGroup(groupPosition);
        } else {
            expandGroup(groupPosition);
        }
        notifyGroupChanged(groupPosition);
    }

    // Rebuilds the groups from the latest scan, selecting everything except APKs that are not installed
    public void rebuild() {
        appCacheProgress = 0;
        junkFolderProgress = 0;
        junkFileProgress = 0;
        apkProgress = 0;
        cleaningTypes.clear();
        selectedAppPackages.clear();
        selectedJunkFolders.clear();
        selectedJunkFiles.clear();
        selectedApks.clear();
        totalSize = 0;

        // The order of these blocks fixes the group order. A category whose list is null or empty
        // gets no group at all.
        List<CacheScanner.AppCacheEntry> appItems = getAppItems();
        if ((appItems != null) && (appItems.size() > 0) ){
            cleaningTypes.add(TYPE_APP_CACHE);
            for (CacheScanner.AppCacheEntry app : appItems) {
                selectedAppPackages.add(app.packageName);
                totalSize += app.size;
            }
        }
        // refreshFolders must run before folderPaths is read so the folder group uses this scan's
        // snapshot.
        refreshFolders();
        if ((folderPaths != null) && (folderPaths.size() > 0) ){
            cleaningTypes.add(TYPE_JUNK_FOLDER);
            for(String folder : folderPaths) {
                selectedJunkFolders.add(folder);
            }
        }
        // Folder size is added even when no folder group was created. It is the scanner's total,
        // or 0 when unavailable.
        totalSize += getFolderSize();

        List<File> junkFiles = getJunkFiles();
        if ((junkFiles != null) && (junkFiles.size() > 0) ){
            cleaningTypes.add(TYPE_JUNK_FILE);
            for(File file : junkFiles) {
                selectedJunkFiles.add(file.getAbsolutePath());
                totalSize += file.length();
            }
        }

        List<Pair<File, Boolean>> entries = getFileEntries();
        if ((entries != null) && (entries.size() > 0) ){
            cleaningTypes.add(TYPE_APKS);
            for(Pair<File, Boolean> entry : entries) {
                // Only APKs flagged true are preselected, yet every APK's length counts toward
                // totalSize. An installed 10 MB file plus a not-installed 5 MB file give one
                // selected path and 15 MB added.
                if (entry.second) {
                    selectedApks.add(entry.first.getAbsolutePath());
                }
                totalSize += entry.first.length();
            }
        }
        // Refreshes the whole list once groups, selections and totals are rebuilt.
        notifyDataChanged();
    }

    /**
     * One layout serves every child type; viewType is ignored, and the bind methods decide icon,
     * title and checkbox.
     */
    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.junkclean_item_cleaninning_junk_item, parent, false);
        return new JunkItemHolder(view);
    }

    /**
     * One header layout serves all group types; the per-type header binders fill it in.
     */
    @Override
    public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.junkclean_item_cleaning_junk_group_header, parent, false);
        return new GroupHolder(view);
    }
}
