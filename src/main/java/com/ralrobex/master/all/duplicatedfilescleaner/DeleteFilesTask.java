/*
 * Deletes, on a background thread, every file whose entry is flagged duplicate in grouped scan
 * results, and hands the groups that are left back to the activity. doInBackground copies the
 * group lists and counts the flagged entries to turn progress into percentages. It then walks the
 * groups backwards, removing entries and publishing the path and percent of each step.
 * onProgressUpdate forwards those steps to updateProgressText on the UI thread. Both onPostExecute
 * and onCancelled pass the remaining groups to showScanResults, reaching the activity through a
 * soft reference that setActivity can replace.
 */
package com.ralrobex.master.all.duplicatedfilescleaner;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class DeleteFilesTask extends AsyncTask<List<List<DuplicateFilesScanTask.DuplicatedFileInfo>>, DeleteFilesTask.Progress, List<List<DuplicateFilesScanTask.DuplicatedFileInfo>>> {
    /**
     * The activity may be collected, so each UI callback reads this reference and skips the call
     * when it returns null.
     */
    SoftReference<DuplicatedFilesCleanActivity> activityRef;
    /**
     * Number of flagged entries and the divisor for percentages; it is reset in doInBackground and
     * raised to 10000 when zero.
     */
    int totalCount;

    public DeleteFilesTask(DuplicatedFilesCleanActivity activity) {
        activityRef = new SoftReference<>(activity);
        totalCount = 0;
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> doInBackground(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>>[] lists) {

        List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups = new ArrayList<>();
        // Only the first argument is read, so execute needs the groups as its first parameter; an
        // empty list of groups yields an empty result.
        List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> inputGroups = lists[0];
        totalCount = 0;
        for (List<DuplicateFilesScanTask.DuplicatedFileInfo> group : inputGroups) {
            // Each group gets a fresh list, so the removals below never change the caller's lists,
            // while the entry objects themselves stay shared.
            List<DuplicateFilesScanTask.DuplicatedFileInfo> groupCopy = new ArrayList<>();
            groups.add(groupCopy);
            for (DuplicateFilesScanTask.DuplicatedFileInfo fileInfo : group) {
                groupCopy.add(fileInfo);
                if (fileInfo.duplicate) {
                    totalCount++;
                }
            }
        }

        // avoid dividing by zero when nothing is selected
        if (totalCount <= 0) {
            totalCount = 10000;
        }
        int currentProgress = 0;
        int percent = 0;
        // Both loops run backwards, so removing index i or group g never shifts an entry or group
        // not yet visited, and a failed file reinserted at i keeps its order.
        for (int g = groups.size() - 1; g >= 0; g--) {
            List<DuplicateFilesScanTask.DuplicatedFileInfo> group = groups.get(g);
            for (int i = group.size() - 1; i >= 0; i--) {
                // On cancellation it returns at once: groups already walked hold only flagged
                // files that could not be deleted, the current group is half processed, and groups
                // with lower indices are unchanged.
                if (this.isCancelled()) {
                    return groups;
                }
                DuplicateFilesScanTask.DuplicatedFileInfo fileInfo = group.get(i);
                // Every visited entry leaves the list, flagged or not, except a flagged file that
                // could not be deleted: it goes back in its place.
                group.remove(i);
                if (fileInfo.duplicate) {
                    File f = new File(fileInfo.path);
                    if (!f.delete()) {
                        group.add(i, fileInfo);
                    }
                    currentProgress++;
                    // Integer share of flagged files handled, counting failed deletions too; with
                    // 3 flagged files it goes 33, 66, 100.
                    int newPercent = currentProgress * 100 / totalCount;
                    if (newPercent > percent) {
                        // Progress is sent only when the whole percent rises: with 3 files every
                        // deletion publishes, with 300 files only every third one, since 1*100/300
                        // and 2*100/300 are both 0.
                        this.publishProgress(new Progress(fileInfo.path, newPercent));
                        // short pause so each progress step stays visible
                        long sleepTime = 10 * (newPercent - percent);
                        // The pause grows with the jump, e.g. a 33 point step waits 330 ms; an
                        // interruption is swallowed and deletion goes on.
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Throwable throwable) {
                        }
                        percent = newPercent;
                    }
                }
            }
            // A group whose entries were all deleted or unflagged is dropped, so the result holds
            // only groups with something left.
            if (group.size() == 0) {
                groups.remove(g);
            }
        }
        return groups;
    }

    @Override
    protected void onCancelled(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> duplicatedFileInfos) {
        super.onCancelled(duplicatedFileInfos);
        // Runs on the UI thread after cancellation and receives the partly processed groups that
        // doInBackground returned.
        DuplicatedFilesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.showScanResults(duplicatedFileInfos);
        }
    }

    @Override
    protected void onPostExecute(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> duplicatedFileInfos) {
        super.onPostExecute(duplicatedFileInfos);
        DuplicatedFilesCleanActivity activity = activityRef.get();
        if (activity != null) {
            // A completed run passes the files that could not be deleted.
            activity.showScanResults(duplicatedFileInfos);
        }
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        DuplicatedFilesCleanActivity activity = activityRef.get();
        // publishProgress is always called here with a single Progress, so only the first value is
        // read.
        Progress progress = values[0];
        if (progress != null && activity != null) {
            activity.updateProgressText(progress.path, progress.percent);
        }

    }

    /**
     * One progress step: the path just handled and the percent it reached, from 1 to 100.
     */
    public static class Progress {
        public String path;
        public int percent;

        public Progress(String path, int percent) {
            this.path = path;
            this.percent = percent;
        }
    }

    /**
     * Later callbacks go to the given activity; with null, the old reference is cleared and
     * callbacks find no activity to call.
     */
    public void setActivity(DuplicatedFilesCleanActivity activity) {
        if (activity == null) {
            activityRef.clear();
        }
        activityRef = new SoftReference<>(activity);
    }
}
