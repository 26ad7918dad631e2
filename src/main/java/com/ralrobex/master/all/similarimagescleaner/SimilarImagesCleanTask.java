/*
 * doInBackground copies the groups, counts the selected items, then walks the copies from the end,
 * deleting selected files and publishing percentages that onProgressUpdate forwards to the
 * activity's onCleanProgress. onPostExecute and onCancelled both pass the remaining groups to
 * showCleanResult. Every callback goes through a soft activity reference and does nothing once
 * that reference yields null.
 */
package com.ralrobex.master.all.similarimagescleaner;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the selected files of each similar-image group off the main thread. The result is the
 * groups still left when cancelled; a finished run returns the files that could not be deleted.
 */
public class SimilarImagesCleanTask extends AsyncTask<List<List<SimilarImagesScanTask.SimilarFileInfo>>, SimilarImagesCleanTask.DeleteProgress, List<List<SimilarImagesScanTask.SimilarFileInfo>>> {
    /**
     * The activity can be reclaimed while this task runs, so each callback checks get() for null
     * first.
     */
    SoftReference<SimilarImagesCleanActivity> activityRef;
    /**
     * Count of selected items, recomputed at the start of doInBackground and used as the
     * percentage divisor.
     */
    int selectedCount;

    public SimilarImagesCleanTask(SimilarImagesCleanActivity activity) {
        this.activityRef = new SoftReference<>(activity);
        this.selectedCount = 0;
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected List<List<SimilarImagesScanTask.SimilarFileInfo>> doInBackground(List<List<SimilarImagesScanTask.SimilarFileInfo>>... params) {
        // Removals below act on these fresh lists, so the caller's group lists are left as passed
        // in; the item objects themselves are shared.
        List<List<SimilarImagesScanTask.SimilarFileInfo>> paths = new ArrayList<>();
        List<List<SimilarImagesScanTask.SimilarFileInfo>> paramPaths = params[0];
        this.selectedCount = 0;
        for (List<SimilarImagesScanTask.SimilarFileInfo> group : paramPaths) {
            List<SimilarImagesScanTask.SimilarFileInfo> groupCopy = new ArrayList<>();
            paths.add(groupCopy);
            for (SimilarImagesScanTask.SimilarFileInfo info : group) {
                groupCopy.add(info);
                if (info.selected) {
                    this.selectedCount++;
                }
            }
        }
        // With no selected items progress never advances, so this only keeps the divisor non-zero.
        if (this.selectedCount <= 0) {
            this.selectedCount = 10000;
        }
        int progress = 0;
        int lastProgress = 0;
        // Both loops run backwards so remove(j) and add(j, info) never shift an index still to be
        // visited, and paths.remove(i) leaves the lower groups in place.
        for (int i = paths.size() - 1; i >= 0; i--) {
            List<SimilarImagesScanTask.SimilarFileInfo> group = paths.get(i);
            for (int j = group.size() - 1; j >= 0; j--) {
                if (isCancelled()) {
                    // The copy returned here holds only the items not yet visited and those that
                    // could not be deleted; emptied groups after index i are already removed.
                    return paths;
                }
                SimilarImagesScanTask.SimilarFileInfo info = group.get(j);
                // Every visited item is taken out, and unselected ones are not put back, so they
                // never appear in the result.
                group.remove(j);
                if (info.selected) {
                    File toBeDeleted = new File(info.path);
                    // A file that could not be deleted goes back in its place; it counts toward
                    // progress either way.
                    if (!toBeDeleted.delete()) {
                        group.add(j, info);
                    }
                    progress++;
                    // With three selected files the percent goes 33, 66, 100, and each publish is
                    // followed by a sleep of ten milliseconds per point gained (330, 330, 340 ms),
                    // so a full run sleeps about one second; with more than 100 files several
                    // deletions can share a percent and publish nothing.
                    int newProgress = (progress * 100) / this.selectedCount;
                    if (newProgress > lastProgress) {
                        publishProgress(new DeleteProgress(info.path, newProgress));
                        int sleepMillis = (newProgress - lastProgress) * 10;
                        try {
                            Thread.sleep(sleepMillis);
                        } catch (Throwable th) {
                        }
                        lastProgress = newProgress;
                    }
                }
            }
            if (group.size() == 0) {
                paths.remove(i);
            }
        }
        return paths;
    }

    @Override
    protected void onCancelled(List<List<SimilarImagesScanTask.SimilarFileInfo>> paths) {
        super.onCancelled(paths);
        SimilarImagesCleanActivity activity = this.activityRef.get();
        if (activity != null) {
            activity.showCleanResult(paths);
        }
    }

    @Override
    protected void onPostExecute(List<List<SimilarImagesScanTask.SimilarFileInfo>> similarFileInfos) {
        super.onPostExecute(similarFileInfos);
        SimilarImagesCleanActivity activity = this.activityRef.get();
        if (activity != null) {
            activity.showCleanResult(similarFileInfos);
        }
    }

    @Override
    protected void onProgressUpdate(DeleteProgress... values) {
        super.onProgressUpdate(values);
        SimilarImagesCleanActivity activity = this.activityRef.get();
        // publishProgress above always passes exactly one value.
        DeleteProgress progress = values[0];
        if (progress != null && activity != null) {
            activity.onCleanProgress(progress.filePath, progress.percent);
        }
    }

    /**
     * A non-null activity redirects later callbacks to it; null leaves a reference that yields
     * null, so the callbacks stop touching any activity.
     */
    public void setActivity(SimilarImagesCleanActivity activity) {
        if (activity == null) {
            this.activityRef.clear();
        }
        this.activityRef = new SoftReference<>(activity);
    }

    /**
     * Progress payload with the path just processed and the overall percent, which lies between 1
     * and 100.
     */
    public static class DeleteProgress {
        public String filePath;
        public int percent;

        public DeleteProgress(String filePath, int progress) {
            this.filePath = filePath;
            this.percent = progress;
        }
    }
}
