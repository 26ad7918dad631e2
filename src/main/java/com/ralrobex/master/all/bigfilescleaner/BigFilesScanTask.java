/*
 * Walks the external storage root on a background thread and collects files larger than a
 * threshold from AppPrefs as unselected BigFileInfo entries. It first asks NativeFileUtil for a
 * file count so the number of files seen can become a percentage, then visits directories
 * depth-first, publishing each file's path and percentage. Progress and the final list go to the
 * activity held by a SoftReference, which setActivity swaps when the activity is recreated; a
 * cancelled scan with a non-empty partial list hands it over like a full one.
 */
package com.ralrobex.master.all.bigfilescleaner;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.ralrobex.master.all.AppPrefs;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BigFilesScanTask extends AsyncTask<Void, BigFilesScanTask.ProgressInfo, List<BigFilesScanTask.BigFileInfo>> {
    public static class ProgressInfo {
        public String path;
        public int progress;
        public ProgressInfo(String path, int progress) {
            this.path = path;
            this.progress = progress;
        }
    };
    /**
     * Ordered by path string. Parcel fields are written and read back in the order path, size,
     * selected as 1 or 0, so both sides must change together.
     */
    public static class BigFileInfo implements Parcelable, Comparable<BigFileInfo>{
        public String path;
        public long size;
        public boolean selected;

        @Override
        public int compareTo(BigFileInfo other) {
            return this.path.compareTo(other.path);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(path);
            out.writeLong(size);
            out.writeInt(selected ? 1 : 0);
        }

        public static final Parcelable.Creator<BigFileInfo> CREATOR
            = new Parcelable.Creator<BigFileInfo>() {
            @Override
            public BigFileInfo createFromParcel(Parcel in) {
                return new BigFileInfo(in);
            }

            @Override
            public BigFileInfo[] newArray(int size) {
                return new BigFileInfo[size];
            }
        };
        private BigFileInfo(Parcel pc) {
            path = pc.readString();
            size = pc.readLong();
            selected = pc.readInt() == 1 ? true : false;
        }
        /**
         * size is taken from File.length() at construction, which gives 0 if the file no longer
         * exists.
         */
        BigFileInfo(String path, long size, boolean selected) {
            this.path = path;
            this.size = new File(path).length();
            this.selected = selected;
        }
    };
    int minSizeMb; // min file size in MB
    /**
     * The garbage collector may clear a soft reference, so every use checks get() for null.
     */
    SoftReference<BigFilesCleanActivity> activityRef;
    String rootPath;
    int fileCount;
    public BigFilesScanTask(BigFilesCleanActivity activity) {
        activityRef = new SoftReference<>(activity);
        fileCount = 0;
        minSizeMb = AppPrefs.getBigFilesThreshold(activity);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected List<BigFileInfo> doInBackground(Void ...params) {
        BigFilesCleanActivity activity = activityRef.get();
        if (activity == null) {
            return null;
        }

        // Example: with 5000 files counted, the 250th file seen reports 5 percent.
        fileCount = NativeFileUtil.countFiles(rootPath);
        NativeFileUtil.stopRunning();

        if (fileCount <= 0) {
            fileCount = 10000; // Fall back to an estimate so the progress never divides by 0
        }

        List<BigFileInfo> foundFileList = new ArrayList<>();

        // Setup the list of directories to scan with the root path.
        List<Pair<String,Integer>> dirs = new ArrayList<>();
        // Each entry pairs a directory path with its depth, the root being 0.
        dirs.add(new Pair<>(rootPath, 0));

        // The number of files inspected so far.
        int inspected = 0;

        // Walk the pending directories depth-first to find the big files.
        while (dirs.size() > 0 && !this.isCancelled()) {
            // Taking from the head while new directories are pushed onto the head makes the walk
            // depth-first. Example: a listing of A then B leaves [B, A], so B is walked next.
            String filePath = dirs.get(0).first;
            int level = dirs.get(0).second;
            dirs.remove(0);
            if (filePath == null) {
                continue;
            }
            File curDir = new File(filePath);
            if (!curDir.exists() || !curDir.isDirectory()) {
                continue;
            }
            File[] files = curDir.listFiles();
            // listFiles gives null for a directory that cannot be read, which is then skipped.
            if (files == null) {
                continue;
            }

            // Iterate through the children in this directory to see if there are any big files to note.
            for (File f : files) {
                if (this.isCancelled()) {
                    break;
                }
                if (f.isDirectory()) {
                    // Track this directory for later sub-directory scanning.
                    dirs.add(0, new Pair<String, Integer>(f.getAbsolutePath(), level + 1));
                    continue;
                }
                if (f.isDirectory()) {
                    // Exclude directories.
                    continue;
                }
                long size = f.length();
                ++inspected;
                int progress;
                // Empty files still count toward progress but are never kept.
                if (size <= 0) {
                    progress = (inspected * 100) / fileCount;
                    publishProgress(new ProgressInfo(f.getAbsolutePath(), progress));
                    continue;
                }
                progress = (inspected * 100) / fileCount;
                publishProgress(new ProgressInfo(f.getAbsolutePath(), progress));
                // The size is compared in whole MiB after integer division: with a threshold of
                // 100, a 100.9 MiB file becomes 100 and is not kept, while a 101 MiB file is.
                if (size / (1024 * 1024) > minSizeMb) {
                    // This is a large file so add it to our list.
                    foundFileList.add(new BigFileInfo(f.getAbsolutePath(), size, false));
                }
            }
        }

        // Continue to the post scan result.
        return foundFileList;
    }

    @Override
    protected void onCancelled(List<BigFileInfo> result) {
        super.onCancelled(result);

        NativeFileUtil.stopRunning();

        if (result == null || result.size() <= 0) {
            // No results: show the empty state.
            BigFilesCleanActivity activity = activityRef.get();
            if (activity != null) {
                activity.onScanFinished(null);
            }
        } else {
            onPostExecute(result);
        }
    }

    @Override
    protected void onPostExecute(List<BigFileInfo> result) {
        super.onPostExecute(result);
        BigFilesCleanActivity activity = activityRef.get();
        if (activity != null && result != null) {
            activity.onScanFinished(result);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressInfo ...params) {
        super.onProgressUpdate(params);
        BigFilesCleanActivity activity = activityRef.get();
        // Each publishProgress call here passes one ProgressInfo, so only the first is read.
        ProgressInfo info = params[0];
        if (info != null && activity != null) {
            activity.onScanProgress(info.path, info.progress);
        }
    }

    /**
     * Points later callbacks at the given instance; the finish callbacks compare this reference
     * with themselves before clearing the static task field.
     */
    public void setActivity(BigFilesCleanActivity activity) {
        if (activity == null) {
            activityRef.clear();
        }
        activityRef = new SoftReference<>(activity);
    }
}
