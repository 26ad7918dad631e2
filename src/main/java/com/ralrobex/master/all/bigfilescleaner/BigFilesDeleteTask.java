/*
 * Deletes the selected files of a big-file list on a background thread and reports progress and
 * the result to a BigFilesCleanActivity held through a SoftReference. doInBackground works on its
 * own list of the same entries and walks it from the end. It removes each entry it visits, deletes
 * the file when the entry is selected, and puts back any entry whose deletion fails. Progress is
 * published once per whole-percent step. The leftover list goes to onCleanFinished whether the run
 * completes or is cancelled. attachActivity lets a new activity instance take over the callbacks.
 */
package com.ralrobex.master.all.bigfilescleaner;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BigFilesDeleteTask extends AsyncTask<List<BigFilesScanTask.BigFileInfo>, BigFilesDeleteTask.DeleteProgress, List<BigFilesScanTask.BigFileInfo>> {

    SoftReference<BigFilesCleanActivity> activityRef;
    /**
     * Number of selected entries, used as the divisor for percentages.
     */
    int selectedCount;

    public BigFilesDeleteTask(BigFilesCleanActivity activity) {
        activityRef = new SoftReference<>(activity);
        selectedCount = 0;
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected List<BigFilesScanTask.BigFileInfo> doInBackground(List<BigFilesScanTask.BigFileInfo>[] lists) {
        List<BigFilesScanTask.BigFileInfo> clonedList = new ArrayList<>();
        List<BigFilesScanTask.BigFileInfo> list = lists[0];
        selectedCount = 0;
        for (BigFilesScanTask.BigFileInfo info : list) {
            clonedList.add(info);
            if (info.selected)
                selectedCount++;
        }
        // With nothing selected no entry reaches the percent step; this value only keeps the
        // divisor non-zero.
        if (selectedCount <= 0)
            selectedCount = 10000;
        int deleted = 0;
        int lastPercent = 0;
        // Walking backwards means removing or reinserting at i never shifts the indices still to
        // visit.
        for (int i = clonedList.size() - 1; i >= 0; i--) {
            BigFilesScanTask.BigFileInfo info = clonedList.get(i);
            // On cancel, the unvisited items and those that could not be deleted are returned and
            // handed to onCleanFinished. A full run returns only the latter.
            if (isCancelled())
                return clonedList;
            clonedList.remove(i);
            if (!info.selected)
                continue;
            // A file that could not be deleted goes back in its place, still selected.
            if (!new File(info.path).delete())
                clonedList.add(i, info);
            deleted++;
            // Integer percent of selected entries processed, e.g. with 4 selected it goes 25, 50,
            // 75, 100.
            int percent = deleted * 100 / selectedCount;
            if (percent > lastPercent) {
                publishProgress(new DeleteProgress(info.path, percent));
                // Pauses 10 ms per percent gained, e.g. 250 ms per file when 4 are selected, so
                // the pauses add up to at most 1000 ms.
                long millis = (percent - lastPercent) * 10;
                try {
                    Thread.sleep(millis);
                } catch (Throwable ignored) {
                }
                lastPercent = percent;
            }
        }
        return clonedList;
    }

    @Override
    protected void onCancelled(List<BigFilesScanTask.BigFileInfo> list) {
        super.onCancelled(list);
        BigFilesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onCleanFinished(list);
        }
    }

    @Override
    protected void onPostExecute(List<BigFilesScanTask.BigFileInfo> list) {
        super.onPostExecute(list);
        BigFilesCleanActivity activity = activityRef.get();
        if (activity != null)
            activity.onCleanFinished(list);
    }

    @Override
    protected void onProgressUpdate(DeleteProgress[] values) {
        super.onProgressUpdate(values);
        BigFilesCleanActivity activity = activityRef.get();
        DeleteProgress progress = values[0];
        if (progress != null && activity != null) {
            activity.onCleanProgress(progress.path, progress.percent);
        }
    }

    /**
     * Passing null drops the current activity so later callbacks are skipped.
     */
    public void attachActivity(BigFilesCleanActivity activity) {
        if (activity == null)
            activityRef.clear();

        activityRef = new SoftReference<>(activity);
    }

    /**
     * Payload for one progress step: the last processed path and the percent reached.
     */
    public static class DeleteProgress {
        public String path;
        public int percent;

        public DeleteProgress(String path, int percent) {
            this.path = path;
            this.percent = percent;
        }
    }
}
