/*
 * Drives the duplicate-file screen: it starts a DuplicateFilesScanTask, shows its throttled
 * progress, lists the returned groups in a three-column grid through DuplicateFilesAdapter, and
 * hands the selected groups to a DeleteFilesTask. mState records which phase the screen is in; it
 * decides what the options menu offers and which groups onSaveInstanceState writes. The scan task
 * reports through updateScanProgress and onScanFinished, while showScanResults shows the groups
 * left after a delete and clears a delete task attached here. Back, the toolbar arrow and the stop
 * button all go through cancelOrFinish, which stops a task first and finishes only once none is
 * left.
 */
package com.ralrobex.master.all.duplicatedfilescleaner;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.ralrobex.master.all.R;
import com.ralrobex.master.all.utils.ImageUtils;
import com.ralrobex.master.all.widget.RingProgressBar;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Both tasks are static so they outlive activity recreation. onCreate reattaches them when a saved
 * state exists, and scans afresh if a saved scan or delete has no task left.
 */
public class DuplicatedFilesCleanActivity extends AppCompatActivity implements View.OnClickListener, DuplicateFilesAdapter.OnChildClickListener {
    /**
     * Cleared by showScanResults when attached to this instance, or by cancelOrFinish.
     */
    static DeleteFilesTask deleteTask;
    /**
     * Cleared by onScanFinished when attached to this instance, or by cancelOrFinish.
     */
    static DuplicateFilesScanTask scanTask;
    AppCompatImageView emptyIcon;
    FrameLayout container;
    /**
     * Time of the last progress text shown, shared by both progress methods for their 100 ms
     * throttle.
     */
    long lastUpdateTime;
    DuplicateFilesAdapter mAdapter;
    AppBarLayout mAppBarLayout;
    CollapsingToolbarLayout mCollapsingToolbar;
    TextView mDeleteButton;
    RingProgressBar mProgressBar;
    AnimatedVectorDrawableCompat mScanDrawable;
    AppCompatImageView mScanImgView;
    TextView mStatusText;
    TextView mStopButton;
    // 0 scanning, 1 scan results, 2 deleting, 3 nothing left, 4 results after deleting
    int mState;

    private void addListeners() {
    }

    /**
     * The scan is checked before the delete. A running task is cancelled without interrupt and the
     * activity stays open, while a finished task lets it close; either way the static field is
     * cleared, so the next press reaches finish().
     */
    private void cancelOrFinish() {
        DuplicateFilesScanTask duplicateFilesScanTask = scanTask;
        if (duplicateFilesScanTask != null) {
            if (duplicateFilesScanTask.getStatus() == AsyncTask.Status.RUNNING) {
                scanTask.cancel(false);
            } else {
                finish();
            }
            scanTask = null;
            return;
        }
        DeleteFilesTask deleteFilesTask = deleteTask;
        if (deleteFilesTask != null) {
            if (deleteFilesTask.getStatus() == AsyncTask.Status.RUNNING) {
                deleteTask.cancel(false);
            } else {
                finish();
            }
            deleteTask = null;
            return;
        }
        finish();
    }

    private void initLayout() {
    }

    private void onNavigationClick(View view) {
        cancelOrFinish();
    }

    /**
     * Writes the group count under data_size and each group under data_0, data_1 and so on, the
     * keys restoreResults reads; the cast requires each group to be an ArrayList.
     */
    private void saveResults(Bundle bundle, List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> list) {
        bundle.putInt("data_size", list.size());
        int i = 0;
        while (i < list.size()) {
            ArrayList<DuplicateFilesScanTask.DuplicatedFileInfo> group = (ArrayList<DuplicateFilesScanTask.DuplicatedFileInfo>) list.get(i);
            StringBuilder sb = new StringBuilder();
            sb.append("data_");
            int next = i + 1;
            sb.append(i);
            bundle.putParcelableArrayList(sb.toString(), group);
            i = next;
        }
    }

    private void startScanAnimation() {
        // Loops the scan animation: each end posts a restart to the image view's queue, provided
        // the drawable and view are still set.
        this.mScanDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            private void restart() {
                DuplicatedFilesCleanActivity.this.mScanDrawable.start();
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                DuplicatedFilesCleanActivity activity = DuplicatedFilesCleanActivity.this;
                if (activity.mScanDrawable != null) {
                    ImageView imageView = activity.mScanImgView;
                    if (imageView != null) {
                        // loop the scan animation
                        imageView.post(() -> restart());
                    }
                }
            }

            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }
        });
        this.mScanImgView.setImageDrawable(this.mScanDrawable);
        this.mScanDrawable.start();
    }

    @Override
    public void onChildClick(int group, int child) {
        updateSummary();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The delete button starts deleting, and the stop button acts like back.
        if (id == R.id.remove_sta_btn) {
            startDeleting();
        } else if (id == R.id.btn_negative) {
            cancelOrFinish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.duplicate_files_activity);
        this.lastUpdateTime = 0L;
        try {
            // Keeps the screen on while scanning; onScanFinished clears the flag. Any failure here
            // is ignored.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }
        this.container = findViewById(R.id.container);
        this.mStopButton = findViewById(R.id.btn_negative);
        this.mStopButton.setOnClickListener(this);
        this.mDeleteButton = findViewById(R.id.remove_sta_btn);
        this.mDeleteButton.setOnClickListener(this);
        this.mStatusText = findViewById(R.id.tv_setting_tip);
        this.mCollapsingToolbar = findViewById(R.id.toolbar_layout);
        this.mAppBarLayout = findViewById(R.id.app_bar_layout);
        this.emptyIcon = findViewById(R.id.iv_icon);
        this.mProgressBar = findViewById(R.id.lightProgressBar);
        this.mScanImgView = findViewById(R.id.img_view);
        this.mScanDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);
        RecyclerView recyclerView = findViewById(R.id.rv_cover_list);
        // Three-column grid; the adapter starts empty and is filled by onScanFinished or a
        // restore.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        this.mAdapter = new DuplicateFilesAdapter(gridLayoutManager, new ArrayList<>(), this);
        this.mAdapter.setItemClickListener(this);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(this.mAdapter);
        ImageUtils.addDividerDecoration(this, recyclerView);
        Toolbar toolbar = findViewById(R.id.activity_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        // A saved state means the activity was recreated, so it reattaches to the running tasks
        // instead of starting new ones. A restore while scanning or deleting with no task left
        // (the process was killed) starts afresh instead.
        if (bundle != null && (scanTask != null || deleteTask != null
                || (bundle.getInt("state") != 0 && bundle.getInt("state") != 2))) {
            // Reaching here with state 0 or 2 means a scan or delete task is still held.
            int state = bundle.getInt("state");
            if (scanTask != null) {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ignored) {
                }
                // The running scan now reports to this instance; the animation restarts only if
                // the saved state was still scanning.
                scanTask.attachActivity(this);
                if (state == 0) {
                    startScanAnimation();
                }
            }
            DeleteFilesTask deleteFilesTask = deleteTask;
            if (deleteFilesTask != null) {
                deleteFilesTask.setActivity(this);
            }
            // State 1 rebuilds the result screen from the saved groups; restoreResults gives null
            // when none were saved, which shows the empty state.
            if (state == 1) {
                onScanFinished(restoreResults(bundle));
            } else if (state == 4) {
                showScanResults(restoreResults(bundle));
            } else if (state == 3) {
                // showScanResults(null) ends in state 3; the adapter is still empty here, so the
                // cleaned-size text is blank.
                showScanResults(null);
            } else if (state == 2) {
                // Still deleting: the groups keep the selection whose size is shown when it ends.
                this.mState = 2;
                this.mAdapter.setGroups(restoreResults(bundle));
            }
        } else {
            // A fresh start: any scan left from before is stopped, native side included, and a new
            // one runs on the thread pool.
            DuplicateFilesScanTask duplicateFilesScanTask = scanTask;
            if (duplicateFilesScanTask != null) {
                NativeFileUtil.stopRunning();
                duplicateFilesScanTask.cancel(true);
            }
            startScanAnimation();
            scanTask = new DuplicateFilesScanTask(this);
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            this.mState = 0;
        }
        addListeners();
        initLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Other keys return false without calling super; back is consumed and routed to
        // cancelOrFinish.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        cancelOrFinish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("state", this.mState);
        int state = this.mState;
        // Groups are saved only in the two result states and while deleting (for the size cleaned
        // when it ends). Other states restore from the running tasks or show nothing.
        if (state == 1 || state == 2 || state == 4) {
            saveResults(bundle, this.mAdapter.getGroups());
        }
    }

    /**
     * Sums the sizes of entries flagged duplicate; a scanned group of three 2 MB copies gives 4
     * MB, since the first file of each group is not flagged.
     */
    long totalDuplicateSize(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> list) {
        long totalSize = 0;
        for (List<DuplicateFilesScanTask.DuplicatedFileInfo> group : list) {
            for (DuplicateFilesScanTask.DuplicatedFileInfo duplicatedFileInfo : group) {
                if (duplicatedFileInfo.duplicate) {
                    totalSize += duplicatedFileInfo.size;
                }
            }
        }
        return totalSize;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only while showing scan results or results after a delete.
        int state = this.mState;
        if (state != 1 && state != 4) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_duplicate_manager, menu);
        // Removes the item that would do nothing: select all when everything is selected, deselect
        // all when nothing is; with a mixed selection both stay.
        int itemId = R.id.action_deselect_all;
        if (this.mAdapter.isAllSelected()) {
            itemId = R.id.action_select_all;
        } else if (!this.mAdapter.isNoneSelected()) {
            return true;
        }
        menu.removeItem(itemId);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_select_all) {
            this.mAdapter.selectAll();
        } else if (itemId == R.id.action_deselect_all) {
            this.mAdapter.deselectAll();
        } else if (itemId == R.id.action_select_all_except_first) {
            this.mAdapter.selectAllExceptFirst();
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        // Each handled action changes the selection, so the summary and menu are refreshed.
        updateSummary();
        return true;
    }

    void startDeleting() {
        // With nothing selected a snackbar is shown and the state does not change.
        if (this.mAdapter.isNoneSelected()) {
            Snackbar.make(findViewById(R.id.main_content), R.string.not_enough_files_selected, Snackbar.LENGTH_LONG).show();
            return;
        }
        // State 2 is set before invalidateOptionsMenu so the menu is rebuilt without items while
        // deleting.
        this.mState = 2;
        invalidateOptionsMenu();
        this.mAppBarLayout.setExpanded(true);
        deleteTask = new DeleteFilesTask(this);
        // The delete task gets the adapter's current groups with their flags.
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.mAdapter.getGroups());
        this.mDeleteButton.setVisibility(View.INVISIBLE);
        this.mStopButton.setVisibility(View.VISIBLE);
        this.mProgressBar.setVisibility(View.VISIBLE);
        this.mProgressBar.setProgress(0);
        this.mCollapsingToolbar.setTitle(getResources().getString(R.string.touch_cleaner_status_title_cleaning));
        findViewById(R.id.rv_cover_list).setVisibility(View.INVISIBLE);
    }

    void updateSummary() {
        invalidateOptionsMenu();
        this.mStatusText.setText(getResources().getString(R.string.description_selected, ImageUtils.formatSize(totalDuplicateSize(this.mAdapter.getGroups()))));
    }

    /**
     * Clears the static scanTask so back presses finish the activity; only a task attached to this
     * instance is cleared, so a late result of an older one keeps a newer scan. State becomes 1
     * even when the result is empty.
     */
    public void onScanFinished(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> list) {
        if (scanTask != null && scanTask.activityRef.get() == this) {
            scanTask = null;
        }
        this.container.setVisibility(View.INVISIBLE);
        this.mStopButton.setVisibility(View.INVISIBLE);
        this.mScanDrawable.stop();
        this.mScanImgView.setVisibility(View.INVISIBLE);
        this.mProgressBar.setVisibility(View.INVISIBLE);
        this.mState = 1;
        invalidateOptionsMenu();
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }
        RecyclerView recyclerView = findViewById(R.id.rv_cover_list);
        // A null or empty result shows the check animation and message, and the delete button
        // stays hidden.
        if (list == null || list.size() == 0) {
            this.emptyIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat checkedAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_checked);
            this.emptyIcon.setImageDrawable(checkedAnimation);
            checkedAnimation.start();
            findViewById(R.id.bottom_bar);
            this.mStatusText.setText(R.string.no_duplicated_files_found);
            this.mCollapsingToolbar.setTitle(getResources().getString(R.string.activity_label_duplicated_file));
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        this.mStatusText.setText(getResources().getString(R.string.description_selected, ImageUtils.formatSize(totalDuplicateSize(list))));
        this.mCollapsingToolbar.setTitle(getResources().getString(R.string.activity_label_duplicated_file));
        this.mAdapter.setGroups(list);
        this.mDeleteButton.setVisibility(View.VISIBLE);
    }

    public void showScanResults(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> list) {
        // Only a delete task attached to this instance is cleared, as in onScanFinished.
        if (deleteTask != null && deleteTask.activityRef.get() == this) {
            deleteTask = null;
        }
        invalidateOptionsMenu();
        this.mStopButton.setVisibility(View.INVISIBLE);
        this.mDeleteButton.setVisibility(View.INVISIBLE);
        // Stops at the first flagged entry in any group; a null list, or groups with no flagged
        // entries, counts as nothing left.
        boolean noDuplicates = true;
        if (list != null) {
            for (List<DuplicateFilesScanTask.DuplicatedFileInfo> group : list) {
                if (!noDuplicates) {
                    break;
                }
                if (group != null) {
                    for (DuplicateFilesScanTask.DuplicatedFileInfo info : group) {
                        if (info.duplicate) {
                            noDuplicates = false;
                            break;
                        }
                    }
                }
            }
        }
        RecyclerView recyclerView = findViewById(R.id.rv_cover_list);
        if (noDuplicates) {
            this.mProgressBar.setVisibility(View.INVISIBLE);
            this.emptyIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat checkedAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_checked);
            this.emptyIcon.setImageDrawable(checkedAnimation);
            checkedAnimation.start();
            this.mState = 3;
            findViewById(R.id.bottom_bar);
            // The adapter still holds the groups from before the delete, so their flagged sizes
            // give the amount cleaned; zero leaves the text blank.
            long selectedSize = totalDuplicateSize(this.mAdapter.getGroups());
            if (selectedSize != 0) {
                this.mStatusText.setText(getResources().getString(R.string.cleaned_up_overview, ImageUtils.formatSize(selectedSize)));
            } else {
                this.mStatusText.setText("");
            }
            this.mCollapsingToolbar.setTitle(getResources().getString(R.string.activity_label_complete));
            return;
        }
        // Flagged entries remain, so the new groups replace the adapter's and the screen offers
        // another delete.
        this.mState = 4;
        recyclerView.setVisibility(View.VISIBLE);
        this.mAdapter.setGroups(list);
        this.mAdapter.notifyDataSetChanged();
        this.mStatusText.setText(getResources().getString(R.string.description_selected, ImageUtils.formatSize(totalDuplicateSize(this.mAdapter.getGroups()))));
        this.mDeleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Allows at most one update per 100 ms: if the last was shown at 1000 ms, a call at 1050 is
     * dropped and one at 1101 is shown. A negative gap, from the clock moving back, also updates.
     */
    public void updateProgressText(String path, int percent) {
        long currentTimeMillis = System.currentTimeMillis();
        long last = this.lastUpdateTime;
        if (currentTimeMillis - last < 0 || currentTimeMillis - last > 100) {
            this.mStatusText.setText(path);
            this.mProgressBar.setProgress(percent);
            this.lastUpdateTime = currentTimeMillis;
        }
    }

    /**
     * Same throttle and shared timestamp as updateProgressText; the scan task's progress arrives
     * here.
     */
    public void updateScanProgress(String path, int percent) {
        long currentTimeMillis = System.currentTimeMillis();
        long last = this.lastUpdateTime;
        if (currentTimeMillis - last < 0 || currentTimeMillis - last > 100) {
            this.mStatusText.setText(path);
            this.mProgressBar.setProgress(percent);
            this.lastUpdateTime = currentTimeMillis;
        }
    }

    /**
     * Returns null when no groups were saved, and skips any group key that is missing.
     */
    private List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> restoreResults(Bundle bundle) {
        int size = bundle.getInt("data_size", 0);
        if (size == 0) {
            return null;
        }
        ArrayList<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            ArrayList<DuplicateFilesScanTask.DuplicatedFileInfo> group = bundle.getParcelableArrayList("data_" + index);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }
}
