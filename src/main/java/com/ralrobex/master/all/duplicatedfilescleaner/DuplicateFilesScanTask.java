/*
 * Finds duplicate media files under external storage on a background thread and hands the groups
 * to DuplicatedFilesCleanActivity. doInBackground walks directories depth first, takes a CRC32 of
 * each non-empty file with a media suffix, and groups files that share both checksum and size.
 * Progress goes out through onProgressUpdate, and the result through onPostExecute or, after a
 * cancel, onCancelled. The activity is held only by a SoftReference, which attachActivity swaps
 * when the activity is recreated, so each callback checks it for null. DuplicatedFileInfo is the
 * parcelable record the activity saves and restores.
 */
package com.ralrobex.master.all.duplicatedfilescleaner;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class DuplicateFilesScanTask extends AsyncTask<Void, DuplicateFilesScanTask.ProgressUpdate, List<List<DuplicateFilesScanTask.DuplicatedFileInfo>>> {
    /**
     * Replaced by attachActivity; each UI callback reads it and skips the activity when the
     * reference was cleared or collected.
     */
    SoftReference<DuplicatedFilesCleanActivity> activityRef;
    /**
     * Divisor for the progress percentage, set in doInBackground from the native count, or 10000
     * when that count is zero or negative so the division never divides by zero.
     */
    int totalFiles;
    String rootPath;

    public DuplicateFilesScanTask(DuplicatedFilesCleanActivity duplicatedFilesCleanActivity) {
        this.activityRef = new SoftReference<>(duplicatedFilesCleanActivity);
        this.totalFiles = 0;
        this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Linear search for the group holding any member with the same crc and size as the given file.
     * It returns null when no group has one yet, which is the case for the second file of a pair.
     */
    private List<DuplicatedFileInfo> findGroupOf(List<List<DuplicatedFileInfo>> list, DuplicatedFileInfo duplicatedFileInfo) {
        for (List<DuplicatedFileInfo> group : list) {
            for (DuplicatedFileInfo member : group) {
                if (member.crc == duplicatedFileInfo.crc && member.size == duplicatedFileInfo.size) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Streams the whole file through a CheckedInputStream so the CRC32 updates as bytes are read;
     * the loop body is empty because read does the work. Returns 0 for a missing file or a read
     * error.
     */
    public static long computeCrc(File file) {
        CRC32 crc32 = new CRC32();
        if (!file.exists()) {
            return 0L;
        }
        // The buffer is 32 MiB (33554432 bytes) for files larger than that and 8 MiB (8388608)
        // otherwise, so a 40 MiB video is read in chunks of up to 32 MiB.
        byte[] buffer = new byte[(int) (file.length() > 33554432 ? 33554432L : 8388608L)];
        FileInputStream fileInputStream = null;
        CheckedInputStream checkedInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            checkedInputStream = new CheckedInputStream(fileInputStream, crc32);
            do {
            } while (checkedInputStream.read(buffer) > 0);
            return crc32.getValue();
        } catch (IOException e) {
            // files that cannot be read get a checksum of 0
            return 0L;
        } finally {
            // Closing the checked stream also closes the file stream under it, and a second close
            // of a FileInputStream does nothing.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (checkedInputStream != null) {
                try {
                    checkedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected List<List<DuplicatedFileInfo>> doInBackground(Void... params) {
        // The native count only sizes the progress bar; stopRunning follows it before the Java
        // walk starts.
        this.totalFiles = NativeFileUtil.countFiles(this.rootPath);
        NativeFileUtil.stopRunning();
        int fileCount = this.totalFiles;
        if (fileCount <= 0) {
            fileCount = 10000;
        }
        this.totalFiles = fileCount;
        ArrayList<List<DuplicatedFileInfo>> groups = new ArrayList<>();
        // pendingDirs works as a stack: the next directory is taken from index 0 and
        // subdirectories are pushed at index 0, so the walk goes depth first.
        ArrayList<String> pendingDirs = new ArrayList<>();
        pendingDirs.add(this.rootPath);
        // Maps each checksum to the first file seen with it; that file is never flagged duplicate,
        // while each later match in its group is.
        HashMap<Long, DuplicatedFileInfo> firstByCrc = new HashMap<>();
        int scanned = 0;
        // Cancellation is checked per directory and per child, so a cancel stops the walk soon and
        // the groups found so far are returned.
        while (pendingDirs.size() > 0 && !isCancelled()) {
            File file = new File(pendingDirs.get(0));
            pendingDirs.remove(0);
            if (file.exists() && file.isDirectory()) {
                File[] children = file.listFiles();
                // listFiles gives null for a directory it cannot list; such directories are
                // skipped.
                if (children == null) {
                    continue;
                } else {
                    for (File child : children) {
                        if (isCancelled()) {
                            break;
                        } else if (child != null && child.isDirectory()) {
                            pendingDirs.add(0, child.getAbsolutePath());
                        } else if (child != null) {
                            long length = child.length();
                            // Only non-empty files whose name ends in a lowercase media suffix are
                            // hashed; a name like photo.JPG does not match.
                            if (length > 0 && isMediaFile(child)) {
                                scanned++;
                                // Percentage of files visited so far: 250 visited of 1000 counted
                                // gives 25.
                                publishProgress(new ProgressUpdate(child.getAbsolutePath(), (scanned * 100) / this.totalFiles));
                                long crc = computeCrc(child);
                                DuplicatedFileInfo duplicatedFileInfo = new DuplicatedFileInfo(child.getAbsolutePath(), crc, length, false);
                                // A file with the same crc but a different size joins no group and
                                // is not added to the map, which keeps its first entry for that
                                // crc.
                                if (firstByCrc.containsKey(crc)) {
                                    DuplicatedFileInfo first = firstByCrc.get(crc);
                                    if (first != null && first.size == duplicatedFileInfo.size) {
                                        // A third or later match finds the existing group through
                                        // the first file and is appended; the second match starts
                                        // a new group of [first, this].
                                        List<DuplicatedFileInfo> group = findGroupOf(groups, first);
                                        if (group != null) {
                                            duplicatedFileInfo.duplicate = true;
                                            group.add(duplicatedFileInfo);
                                        } else {
                                            ArrayList<DuplicatedFileInfo> newGroup = new ArrayList<>();
                                            newGroup.add(first);
                                            newGroup.add(duplicatedFileInfo);
                                            duplicatedFileInfo.duplicate = true;
                                            groups.add(newGroup);
                                        }
                                    }
                                } else {
                                    firstByCrc.put(crc, duplicatedFileInfo);
                                }
                            } else {
                                // Skipped files still count toward progress so the percentage
                                // follows all files, as the native count does.
                                int next = scanned + 1;
                                publishProgress(new ProgressUpdate(child.getAbsolutePath(), (next * 100) / this.totalFiles));
                                scanned = next;
                            }
                        }
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Case-sensitive suffix test on the file name only.
     */
    boolean isMediaFile(File file) {
        String name = file.getName();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".mp4") || name.endsWith(".wmv") || name.endsWith(".mkv") || name.endsWith(".avi") || name.endsWith(".mpg") || name.endsWith(".mpeg");
    }

    @Override
    protected void onCancelled(List<List<DuplicatedFileInfo>> list) {
        super.onCancelled(list);
        NativeFileUtil.stopRunning();
        if (list == null || list.size() <= 0) {
            DuplicatedFilesCleanActivity duplicatedFilesCleanActivity = this.activityRef.get();
            if (duplicatedFilesCleanActivity != null) {
                duplicatedFilesCleanActivity.onScanFinished(null);
                return;
            }
            return;
        }
        onPostExecute(list);
    }

    @Override
    protected void onPostExecute(List<List<DuplicatedFileInfo>> list) {
        super.onPostExecute(list);
        DuplicatedFilesCleanActivity duplicatedFilesCleanActivity = this.activityRef.get();
        if (duplicatedFilesCleanActivity != null) {
            duplicatedFilesCleanActivity.onScanFinished(list);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... updates) {
        super.onProgressUpdate(updates);
        DuplicatedFilesCleanActivity duplicatedFilesCleanActivity = this.activityRef.get();
        ProgressUpdate progressUpdate = updates[0];
        if (progressUpdate == null || duplicatedFilesCleanActivity == null) {
            return;
        }
        duplicatedFilesCleanActivity.updateScanProgress(progressUpdate.text, progressUpdate.value);
    }

    /**
     * A null activity clears the old reference first; the new SoftReference then holds null, so
     * later callbacks do nothing.
     */
    public void attachActivity(DuplicatedFilesCleanActivity duplicatedFilesCleanActivity) {
        if (duplicatedFilesCleanActivity == null) {
            this.activityRef.clear();
        }
        this.activityRef = new SoftReference<>(duplicatedFilesCleanActivity);
    }

    /**
     * Carries a visited file's path and the percentage reached when it was visited.
     */
    public static class ProgressUpdate {
        public String text;
        public int value;

        public ProgressUpdate(String text, int value) {
            this.text = text;
            this.value = value;
        }
    }

    /**
     * Per-file scan result; duplicate is false for the first file of a group and true for each
     * later match.
     */
    public static class DuplicatedFileInfo implements Parcelable, Comparable<DuplicatedFileInfo> {
        public long crc;
        public boolean duplicate;
        public String path;
        public long size;
        public static final Parcelable.Creator<DuplicatedFileInfo> CREATOR = new Parcelable.Creator<DuplicatedFileInfo>() {
            @Override
            public DuplicatedFileInfo createFromParcel(Parcel parcel) {
                return new DuplicatedFileInfo(parcel);
            }

            @Override
            public DuplicatedFileInfo[] newArray(int size) {
                return new DuplicatedFileInfo[size];
            }
        };

        /**
         * Reads fields in the order writeToParcel writes them: path, crc, size, then duplicate as
         * an int where 1 means true.
         */
        private DuplicatedFileInfo(Parcel parcel) {
            this.path = parcel.readString();
            this.crc = parcel.readLong();
            this.size = parcel.readLong();
            this.duplicate = parcel.readInt() == 1;
        }

        public DuplicatedFileInfo(String path, long crc, long size, boolean duplicate) {
            this.path = path;
            this.crc = crc;
            this.size = size;
            this.duplicate = duplicate;
        }

        @Override
        public int compareTo(DuplicatedFileInfo duplicatedFileInfo) {
            return this.path.compareTo(duplicatedFileInfo.path);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // For example crc 255 prints as [/sdcard/a.jpg,FF].
            return "[" + this.path + "," + Long.toHexString(this.crc).toUpperCase() + "]";
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.path);
            parcel.writeLong(this.crc);
            parcel.writeLong(this.size);
            parcel.writeInt(this.duplicate ? 1 : 0);
        }
    }
}
