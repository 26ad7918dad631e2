/*
 * Deletes the selected images on a background thread and reports progress to the activity held in
 * activityRef, a SoftReference that setActivity can swap or empty. doInBackground works on a copy
 * of the given list and leaves the caller's list as it is. The entries left in the copy go to
 * onCleanFinished whether the task finishes or is cancelled.
 */
package com.ralrobex.master.all.blurimagescleaner;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BlurImagesDeleteTask extends AsyncTask<List<BlurImagesScanTask.BlurFileInfo>, BlurImagesDeleteTask.DeleteProgress, List<BlurImagesScanTask.BlurFileInfo>> {
    SoftReference<BlurImagesCleanActivity> activityRef;
    /**
     * Number of selected entries, used as the divisor for the progress percentages.
     */
    int selectedCount;


    public BlurImagesDeleteTask(BlurImagesCleanActivity activity) {
        this.activityRef = new SoftReference<>(activity);
        this.selectedCount = 0;
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static class DeleteProgress {
        public String path;
        public int percent;

        public DeleteProgress(String path, int percent) {
            this.path = path;
            this.percent = percent;
        }
    }

    @Override
    protected List<BlurImagesScanTask.BlurFileInfo> doInBackground(List<BlurImagesScanTask.BlurFileInfo>... lists) {
        int percent;
        String path;
        ArrayList<BlurImagesScanTask.BlurFileInfo> workingCopy = new ArrayList<>();
        List<BlurImagesScanTask.BlurFileInfo> list = lists[0];
        this.selectedCount = 0;
        // Copies every entry and counts the selected ones in a single pass.
        for (BlurImagesScanTask.BlurFileInfo file : list) {
            workingCopy.add(file);
            if (file.selected) {
                this.selectedCount++;
            }
        }
        // With nothing selected no percentage is computed, but 10000 keeps the divisor non-zero
        // anyway.
        if (this.selectedCount <= 0) {
            this.selectedCount = 10000;
        }
        int deletedCount = 0;
        int lastPercent = 0;
        // Walks from the end and removes each entry before handling it. On cancel, workingCopy holds
        // the entries not yet reached, including the current one, and those that could not be
        // deleted.
        for (int index = workingCopy.size() - 1; index >= 0; index--) {
            BlurImagesScanTask.BlurFileInfo blurFileInfo = workingCopy.get(index);
            if (isCancelled()) {
                // Returns the files that were not processed yet
                return workingCopy;
            }
            workingCopy.remove(index);
            if (blurFileInfo.selected) {
                path = blurFileInfo.path;
                // A file that could not be deleted goes back in its place, still selected.
                if (!new File(path).delete()) {
                    workingCopy.add(index, blurFileInfo);
                }
                deletedCount++;
                // Whole percent of the selected entries handled so far; with 4 selected, the steps
                // are 25, 50, 75 and 100.
                percent = (deletedCount * 100) / this.selectedCount;
                // Progress is published only when the whole percent rises, so with thousands of
                // files most iterations publish nothing.
                if (percent > lastPercent) {
                    publishProgress(new DeleteProgress(blurFileInfo.path, percent));
                    try {
                        // Sleeps 10 ms per percentage point gained, so a full run pauses about one
                        // second in total; a jump from 25 to 50 sleeps 250 ms.
                        Thread.sleep((percent - lastPercent) * 10);
                    } catch (Throwable ignored) {
                    }
                    lastPercent = percent;
                }
            }
        }
        // On completion only the files that could not be deleted are left. Both onPostExecute and
        // onCancelled pass on the remaining entries.
        return workingCopy;
    }

    @Override
    protected void onCancelled(List<BlurImagesScanTask.BlurFileInfo> list) {
        super.onCancelled(list);
        BlurImagesCleanActivity blurImagesCleanActivity = this.activityRef.get();
        if (blurImagesCleanActivity != null) {
            blurImagesCleanActivity.onCleanFinished(list);
        }
    }

    @Override
    protected void onPostExecute(List<BlurImagesScanTask.BlurFileInfo> list) {
        super.onPostExecute(list);
        BlurImagesCleanActivity blurImagesCleanActivity = this.activityRef.get();
        if (blurImagesCleanActivity != null) {
            blurImagesCleanActivity.onCleanFinished(list);
        }
    }

    @Override
    protected void onProgressUpdate(DeleteProgress... values) {
        super.onProgressUpdate(values);
        BlurImagesCleanActivity blurImagesCleanActivity = this.activityRef.get();
        // Only the first value of a batch is passed on.
        DeleteProgress deleteProgress = values[0];
        if (deleteProgress != null && blurImagesCleanActivity != null) {
            blurImagesCleanActivity.onDeleteProgress(deleteProgress.path, deleteProgress.percent);
        }
    }

    /**
     * Passing null leaves a reference to nothing, so later callbacks skip the activity until a new
     * one is set.
     */
    public void setActivity(BlurImagesCleanActivity blurImagesCleanActivity) {
        if (blurImagesCleanActivity == null) {
            this.activityRef.clear();
        }
        this.activityRef = new SoftReference<>(blurImagesCleanActivity);
    }
}
