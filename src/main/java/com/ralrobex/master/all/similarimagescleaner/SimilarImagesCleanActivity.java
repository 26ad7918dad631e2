/*
 * Runs a scan-then-clean flow on one screen. onCreate starts a static scan task, or re-attaches a
 * running one; that task reports back through onScanProgress and showScanResult. startClean hands
 * the adapter's group lists to a static clean task, which reports through onCleanProgress and
 * showCleanResult. The state field, the two static task fields and the adapter's groups are shared
 * by every path. Tapping an image opens a full-screen slider that grows out of the tapped cell,
 * and checks made in the slider are written back into the same group lists. Back or cancel deals
 * with a pending task first, then closes an open preview, and only then finishes.
 */
package com.ralrobex.master.all.similarimagescleaner;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.ralrobex.master.all.R;
import com.ralrobex.master.all.imageslider.ImageSliderAdapter;
import com.ralrobex.master.all.imageslider.SliderPage;
import com.ralrobex.master.all.utils.ImageUtils;
import com.ralrobex.master.all.widget.RingProgressBar;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;

/**
 * Screen that scans for similar images, shows them in groups on a 3-column grid, and deletes the
 * selected ones. The int state field drives what survives recreation. Only states 1, 2 and 4 save
 * the list itself; states 0 and 2 rely on the static tasks still running, or scan afresh without.
 */
public class SimilarImagesCleanActivity extends AppCompatActivity implements View.OnClickListener, SimilarImagesAdapter.OnImageActionListener, ImageSliderAdapter.SelectionListener {
    /**
     * Static, so a scan outlives recreation and a new instance can re-attach to it. Set to null
     * once this instance shows the result, or when back is pressed.
     */
    static SimilarImagesScanTask scanTask;
    /**
     * Static for the same reason as scanTask. Set to null by showCleanResult for its own task, or
     * when back is pressed.
     */
    static SimilarImagesCleanTask cleanTask;
    /**
     * Owns the group lists. The menu, the summaries, the clean task and the saved state all read
     * these lists.
     */
    SimilarImagesAdapter adapter;
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBar;
    TextView cancelButton;
    TextView cleanButton;
    TextView summaryText;
    FrameLayout scanContainer;
    AppCompatImageView emptyIcon;
    AppCompatImageView scanIcon;
    AnimatedVectorDrawableCompat scanAnimation;
    RingProgressBar progressBar;
    /**
     * Time in ms of the last progress update that was drawn. Scan and clean progress share it, so
     * one throttle covers both. Starting at zero lets the first update through.
     */
    long lastProgressTime;
    // 0 scanning, 1 scan result, 2 cleaning, 3 nothing left selected after clean, 4 clean left selected items
    int state;

    /**
     * Non-null while the slider is open. handleBackPressed checks it to close the preview before
     * finishing.
     */
    SliderPage preview;
    FrameLayout previewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If initDebug fails, the native library is loaded directly; should that also fail,
        // System.loadLibrary throws UnsatisfiedLinkError, which nothing here catches. This runs
        // before super.onCreate, so OpenCV is ready before any view or task exists.
        if (!OpenCVLoader.initDebug()) {
            Log.d("ERROR", "Unable to load OpenCV");
            System.loadLibrary("opencv_java4");
        } else {
            Log.d("SUCCESS", "OpenCV loaded");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_similar_images);
        lastProgressTime = 0;

        previewContainer = findViewById(R.id.preview_fl);
        // Keeps the screen on during the scan; showScanResult clears the flag. Any failure is
        // swallowed, so only the flag is lost.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }
        scanContainer = findViewById(R.id.scan_fl);
        cancelButton = findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);
        cleanButton = findViewById(R.id.action_btn);
        cleanButton.setOnClickListener(this);
        summaryText = findViewById(R.id.summary_tv);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        appBar = findViewById(R.id.app_bar);
        emptyIcon = findViewById(R.id.empty_icon);
        progressBar = findViewById(R.id.title_progress);
        scanIcon = findViewById(R.id.scan_icon);
        scanAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.progress_scan_x);
        RecyclerView similarRecyclerView = findViewById(R.id.similar_photo_rcv);
        // Three columns. The adapter starts with an empty list that setGroups fills later.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        List<List<SimilarImagesScanTask.SimilarFileInfo>> data = new ArrayList<>();
        adapter = new SimilarImagesAdapter(gridLayoutManager, data, this);
        adapter.setListener(this);
        similarRecyclerView.setLayoutManager(gridLayoutManager);
        similarRecyclerView.setAdapter(adapter);
        ImageUtils.addDividerDecoration(this, similarRecyclerView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's up button goes through the same back handling as the back key.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // Fresh launch: a scan left in the static field by an earlier instance is stopped natively
        // and then cancelled with interruption before a new one starts. A restore while scanning
        // or cleaning with no task left (the process was killed) starts afresh too.
        if (savedInstanceState == null || (scanTask == null && cleanTask == null
                && (savedInstanceState.getInt("state") == 0 || savedInstanceState.getInt("state") == 2))) {
            if (scanTask != null) {
                NativeFileUtil.stopRunning();
                scanTask.cancel(true);
            }
            startScanAnimation();
            scanTask = new SimilarImagesScanTask(this);
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            state = 0;
        } else {
            // Recreation: live tasks are re-attached, and the scan animation is restarted only if
            // the saved state was scanning. States 1 and 4 rebuild the list from the bundle, state 2
            // keeps it for the freed size; state 3 shows the empty result.
            int tmpState = savedInstanceState.getInt("state");
            // The recreated window needs the keep-screen-on flag again while a scan still runs.
            if (scanTask != null) {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ignored) {
                }
                scanTask.attachActivity(this);

                if (tmpState == 0) {
                    startScanAnimation();
                }
            }
            if (cleanTask != null) {
                cleanTask.setActivity(this);
            }

            // restoreResults returns null when no groups were saved. showScanResult then shows the
            // empty icon, and showCleanResult(null) falls into the state 3 view; for example, a
            // saved state 4 with zero groups comes back as state 3.
            if (tmpState == 1) {
                List<List<SimilarImagesScanTask.SimilarFileInfo>> result = restoreResults(savedInstanceState);
                showScanResult(result);
            } else if (tmpState == 4) {
                List<List<SimilarImagesScanTask.SimilarFileInfo>> result = restoreResults(savedInstanceState);
                showCleanResult(result);
            } else if (tmpState == 3) {
                showCleanResult(null);
            } else if (tmpState == 2) {
                // Only the state and the groups are restored here; no view visibility is set, and
                // the re-attached clean task delivers the result.
                state = 2;
                adapter.setGroups(restoreResults(savedInstanceState));
            }
        }
        initAnimations();
        initEmptyState();
    }

    private void initEmptyState() {
    }

    private void initAnimations() {
    }

    /**
     * Writes data_size, then each group under "data_" plus its index; for example, two groups give
     * data_size=2, data_0 and data_1. Each group must be an ArrayList, or the cast throws
     * ClassCastException.
     */
    private void saveResults(Bundle savedInstanceState, List<List<SimilarImagesScanTask.SimilarFileInfo>> data) {
        savedInstanceState.putInt("data_size", data.size());
        for (int i = 0; i < data.size(); i++) {
            ArrayList<SimilarImagesScanTask.SimilarFileInfo> t = (ArrayList<SimilarImagesScanTask.SimilarFileInfo>) data.get(i);
            savedInstanceState.putParcelableArrayList("data_" + i, t);
        }
    }

    /**
     * The callback restarts the drawable each time it ends, so the scan icon loops until it is
     * stopped. The restart is posted to scanIcon, so it runs after the end callback has returned.
     */
    private void startScanAnimation() {
        scanAnimation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            private void restartScanAnimation() {
                scanAnimation.start();
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                if (scanAnimation != null && scanIcon != null) {
                    scanIcon.post(this::restartScanAnimation);

                }

            }

            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }
        });
        scanIcon.setImageDrawable(scanAnimation);
        scanAnimation.start();
    }

    private void onNavigationClick(View view) {
        handleBackPressed();
    }

    /**
     * Checks scan, then clean, then preview, then finish. A running task is cancelled without
     * interruption and the screen stays; AsyncTask then calls onCancelled rather than
     * onPostExecute, so no result method runs. A task in any other status finishes the screen.
     * Either way the field becomes null, so a second back press reaches the next case. For
     * example, back during a scan cancels it, and a second press finishes.
     */
    private void handleBackPressed() {
        if (scanTask != null) {
            if (scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                scanTask.cancel(false);
            } else {
                finish();
            }
            scanTask = null;
        } else if (cleanTask != null) {
            if (cleanTask.getStatus() == AsyncTask.Status.RUNNING) {
                cleanTask.cancel(false);
            } else {
                finish();
            }
            cleanTask = null;
        } else if (preview != null) {
            preview = null;
            hidePreview();
        } else {
            finish();
        }
    }

    /**
     * Returns null when data_size is missing or zero. A missing group key is skipped, so the list
     * can be shorter than data_size.
     */
    private List<List<SimilarImagesScanTask.SimilarFileInfo>> restoreResults(Bundle savedInstanceState) {
        int dataLength = savedInstanceState.getInt("data_size", 0);
        if (dataLength == 0) {
            return null;
        }
        List<List<SimilarImagesScanTask.SimilarFileInfo>> data = new ArrayList<>();
        for (int i = 0; i < dataLength; i++) {
            ArrayList<SimilarImagesScanTask.SimilarFileInfo> temp = savedInstanceState.getParcelableArrayList("data_" + i);
            if (temp != null) {
                data.add(temp);
            }
        }
        return data;
    }

    /**
     * Ends the scan phase. Clearing scanTask makes back no longer cancel a scan; only a task
     * attached to this instance is cleared, so a late result of an older one keeps a newer scan. A
     * null or empty result shows the success icon instead of the grid.
     */
    public void showScanResult(List<List<SimilarImagesScanTask.SimilarFileInfo>> data) {
        if (scanTask != null && scanTask.activityRef.get() == this) {
            scanTask = null;
        }
        scanContainer.setVisibility(View.INVISIBLE);

        cancelButton.setVisibility(View.INVISIBLE);
        scanAnimation.stop();
        scanIcon.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        state = 1;

        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }
        RecyclerView rcvResult = findViewById(R.id.similar_photo_rcv);
        // The empty branch leaves the grid and the clean button as they were. state stays 1, so a
        // restore runs this branch again through restoreResults returning null.
        if (data == null || data.size() == 0) {
            emptyIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_sucess_x);
            emptyIcon.setImageDrawable(animatedVectorDrawableCompat);
            animatedVectorDrawableCompat.start();
            findViewById(R.id.similar_empty_placeholder);
            summaryText.setText(R.string.picture_boom_health_excellent);
            collapsingToolbar.setTitle(getResources().getString(R.string.similar_photo_title));
        } else {
            rcvResult.setVisibility(View.VISIBLE);
            // Only selected items are counted, so the figure reflects whatever selection the
            // groups already carry.
            String summary = getResources().getString(R.string.pc_summary_fmt, ImageUtils.formatSize(getTotalSize(data)));
            summaryText.setText(summary);
            collapsingToolbar.setTitle(getResources().getString(R.string.similar_photo_title));
            adapter.setGroups(data);
            // Rebuilds the menu so the select-all and select-none items match the new groups.
            invalidateOptionsMenu();
            cleanButton.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Sums size over selected items only. For example, groups [[a 3 MB selected, b 2 MB not], [c 1
     * MB selected]] give 4 MB. data and each group must be non-null.
     */
    long getTotalSize(List<List<SimilarImagesScanTask.SimilarFileInfo>> data) {
        long totalSize = 0;
        for (List<SimilarImagesScanTask.SimilarFileInfo> list : data) {
            for (SimilarImagesScanTask.SimilarFileInfo info : list) {
                if (info.selected) {
                    totalSize += info.size;
                }
            }
        }
        return totalSize;
    }

    /**
     * Drops any update within 100 ms of the last drawn one. For example, with the last draw at
     * 1000, a call at 1080 is dropped and a call at 1101 is drawn. A negative delta, meaning the
     * clock moved back, is let through. Dropped updates are lost, so the bar may not show the
     * final value.
     */
    public void onScanProgress(String filename, int progress) {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - this.lastProgressTime;
        if (delta >= 0 && delta <= 100) {
            return;
        }
        this.summaryText.setText(filename);
        this.progressBar.setProgress(progress);
        this.lastProgressTime = currentTime;
    }

    /**
     * Recomputes the selected size from the adapter's groups and rebuilds the menu so its hidden
     * items follow the selection.
     */
    void updateSelectionSummary() {
        long totalSize = getTotalSize(adapter.getGroups());
        String summary = getResources().getString(R.string.pc_clean_selection_fmt, ImageUtils.formatSize(totalSize));
        summaryText.setText(summary);
        invalidateOptionsMenu();
    }

    /**
     * Hides "select all" when everything is selected and "select none" when nothing is. In a mixed
     * selection both stay. While cleaning (state 2) there is no menu, since the clean task reads
     * each file's flag as it goes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (state == 2) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_select_similar_images, menu);
        if (adapter.isAllSelected()) {
            menu.removeItem(R.id.select_all);
        } else if (adapter.isNoneSelected()) {
            menu.removeItem(R.id.select_none);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the three actions changes the selection flags inside the adapter's groups, so
        // the summary and menu are refreshed afterwards.
        int itemId = item.getItemId();
        if (itemId == R.id.select_none) {
            adapter.clearSelection();
        } else if (itemId == R.id.select_all) {
            adapter.selectAll();
        } else if (itemId == R.id.invert_selection) {
            adapter.invertSelection();
        } else {
            return super.onOptionsItemSelected(item);
        }
        updateSelectionSummary();
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            handleBackPressed();
        } else if (id == R.id.action_btn) {
            startClean();
        }
    }

    /**
     * Refuses to start with nothing selected. The task receives the adapter's own group lists.
     */
    void startClean() {
        if (adapter.isNoneSelected()) {
            Snackbar.make(findViewById(R.id.main_content), R.string.msg_nothing_select, Snackbar.LENGTH_LONG).show();
            return;
        }
        // state is set before invalidateOptionsMenu, so the rebuilt menu skips inflation and the
        // selection cannot change mid-clean.
        state = 2;
        invalidateOptionsMenu();
        appBar.setExpanded(true);
        cleanTask = new SimilarImagesCleanTask(this);
        // The task receives the list of group lists that the adapter also holds, and reads the
        // same SimilarFileInfo objects.
        cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getGroups());
        cleanButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        collapsingToolbar.setTitle(getResources().getString(R.string.action_clean_running));
        RecyclerView rcvResult = findViewById(R.id.similar_photo_rcv);
        rcvResult.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so the activity does not finish by itself. Other keys return
        // false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The result states (1 and 4) and cleaning (2, for the freed size) write the group list; see
     * restoreResults for the key layout.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("state", state);
        if (state == 1 || state == 2 || state == 4) {//OK, cleaning or Clean fail
            List<List<SimilarImagesScanTask.SimilarFileInfo>> data = adapter.getGroups();
            saveResults(savedInstanceState, data);
        }
    }

    /**
     * Called from the preview slider. position indexes into selectedGroup, which onItemClick set
     * before opening the slider.
     */
    @Override
    public void onItemSelected(int position, boolean checked) {
        // position indexes into the group held in selectedGroup, which must still exist in the
        // adapter's groups.
        SimilarImagesScanTask.SimilarFileInfo info = adapter.getGroups().get(selectedGroup).get(position);
        info.selected = checked;
        // Redraws the grid cell that changed, then updates the summary.
        adapter.refreshItem(selectedGroup, position);
        onSelectionChanged(selectedGroup, position);
    }

    @Override
    public void onSelectionChanged(int groupIndex, int position) {
        updateSelectionSummary();
    }

    @Override
    public void onItemClick(View view, int group, int position) {
        // Remembered so later onItemSelected calls from the slider map back to this group.
        selectedGroup = group;
        preview = SliderPage.create(this, this, getGroupItems(group), position);
        // The slider fills the container before it is animated out of the tapped cell.
        previewContainer.addView(preview.getRootView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        showPreview(view);
    }

    /**
     * Builds fresh ImageItems from path and selected. The slider therefore works on copies, and
     * its changes only reach the groups through onItemSelected.
     */
    List<ImageSliderAdapter.ImageItem> getGroupItems(int group) {
        List<SimilarImagesScanTask.SimilarFileInfo> infoList = adapter.getGroups().get(group);
        List<ImageSliderAdapter.ImageItem> items = new ArrayList<>();
        for (SimilarImagesScanTask.SimilarFileInfo info : infoList) {
            items.add(new ImageSliderAdapter.ImageItem(info.path, info.selected));
        }
        return items;
    }

    int selectedGroup;

    /**
     * Starts the container at the tapped cell's offset and size, then animates it to full size
     * over 300 ms. For example, a 360x360 cell at screen (0, 600), in a 1080x1800 container at (0,
     * 200), starts at translation (0, 400) and scale (1/3, 0.2). The pivot is in pixels, so
     * scaling is about the container's top-left corner. The container must already be measured: a
     * zero width gives an infinite start scale.
     */
    void showPreview(View view) {
        previewContainer.setVisibility(View.VISIBLE);
        int colorFrom = Color.WHITE;
        int colorTo = getResources().getColor(R.color.md_white_1000);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(300);
        colorAnimation.addUpdateListener(this::onShowColorChange);
        colorAnimation.start();

        // setPivotX takes pixels, so 0.5 keeps the top-left corner fixed while scaling; the
        // translation then places that corner on the cell.
        previewContainer.setPivotX(0.5f);
        previewContainer.setPivotY(0.5f);

        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] containerLocation = new int[2];
        previewContainer.getLocationOnScreen(containerLocation);
        // The start values are stored in fields so hidePreview can shrink back to the same cell.
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, startTranslationY = (viewLocation[1] - containerLocation[1]), 0);
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, startTranslationX = (viewLocation[0]), 0);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, startScaleX = view.getWidth() / (float) previewContainer.getMeasuredWidth(), 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, startScaleY = view.getHeight() / (float) previewContainer.getMeasuredHeight(), 1f);
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(previewContainer, translationX, translationY, scaleX, scaleY);
        animation.setDuration(300);
        animation.start();
    }

    /**
     * Plays showPreview's motion in reverse, back to the stored start values; these stay zero if
     * no preview was shown before. When the animation ends, the slider is removed and the
     * transforms are reset to identity, so the next showPreview starts clean. preview is set to
     * null there too.
     */
    void hidePreview() {
        int colorFrom = Color.WHITE;
        int colorTo = getResources().getColor(R.color.md_white_1000);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
        colorAnimation.setDuration(300);
        colorAnimation.addUpdateListener(this::onHideColorChange);
        colorAnimation.start();

        previewContainer.setPivotX(0.5f);
        previewContainer.setPivotY(0.5f);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, startTranslationY);
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, startTranslationX);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1, startScaleX);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, startScaleY);
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(previewContainer, translationX, translationY, scaleX, scaleY);
        animation.setDuration(300);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                previewContainer.removeAllViews();
                previewContainer.setVisibility(View.INVISIBLE);
                previewContainer.setTranslationX(0);
                previewContainer.setTranslationY(0);
                previewContainer.setScaleX(1);
                previewContainer.setScaleY(1);
                preview = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    /**
     * Written only by showPreview and read by hidePreview.
     */
    private float startTranslationY;
    private float startTranslationX;
    private float startScaleX;
    private float startScaleY;

    private void onShowColorChange(ValueAnimator v) {
        previewContainer.setBackgroundColor((Integer) v.getAnimatedValue());
    }

    private void onHideColorChange(ValueAnimator v) {
        previewContainer.setBackgroundColor((Integer) v.getAnimatedValue());
    }

    /**
     * Shares lastProgressTime and the 100 ms throttle with onScanProgress.
     */
    public void onCleanProgress(String filename, int progress) {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - this.lastProgressTime;
        if (delta >= 0 && delta <= 100) {
            return;
        }
        this.summaryText.setText(filename);
        this.progressBar.setProgress(progress);
        this.lastProgressTime = currentTime;
    }

    /**
     * Items that are still selected after a clean are taken as failed deletions. Only a task that
     * points back at this instance is cleared, the same as in showScanResult.
     */
    public void showCleanResult(List<List<SimilarImagesScanTask.SimilarFileInfo>> data) {
        if (cleanTask != null && cleanTask.activityRef.get() == this) {
            cleanTask = null;
        }
        invalidateOptionsMenu();
        cancelButton.setVisibility(View.INVISIBLE);
        cleanButton.setVisibility(View.INVISIBLE);
        // Becomes false as soon as any item in data is still selected. It stays true for null
        // data, a null group, or no selected item.
        boolean allFails = true;
        if (data != null) {
            for (List<SimilarImagesScanTask.SimilarFileInfo> list : data) {
                // Ends the outer loop once a selected item has been found.
                if (!allFails) {
                    break;
                }
                if (list != null) {
                    for (SimilarImagesScanTask.SimilarFileInfo info : list) {
                        if (info.selected) {
                            allFails = false;
                            break;
                        }
                    }
                }
            }
        }
        RecyclerView rcvResult = findViewById(R.id.similar_photo_rcv);
        // Nothing is left selected, which gives state 3. For example, [[a unselected], [b
        // unselected]] lands here, while [[a unselected], [b selected]] goes to state 4.
        if (allFails) {
            progressBar.setVisibility(View.INVISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_sucess_x);
            emptyIcon.setImageDrawable(animatedVectorDrawableCompat);
            animatedVectorDrawableCompat.start();
            state = 3;
            findViewById(R.id.similar_empty_placeholder);
            // Computed from the adapter's groups, the lists the clean task received, before any
            // replacement. Zero shows an empty summary.
            long freed = getTotalSize(adapter.getGroups());
            if (freed != 0) {
                summaryText.setText(getResources().getString(R.string.result_photo_boom, ImageUtils.formatSize(freed)));
            } else {
                summaryText.setText("");
            }
            collapsingToolbar.setTitle(getResources().getString(R.string.similar_photo_result));
        } else {
            // Some items are still selected. The grid shows the returned groups, and the clean
            // button comes back so the remaining items can be cleaned again.
            state = 4;
            rcvResult.setVisibility(View.VISIBLE);
            adapter.setGroups(data);
            adapter.notifyDataSetChanged();
            summaryText.setText(getResources().getString(R.string.pc_summary_fmt, ImageUtils.formatSize(getTotalSize(adapter.getGroups()))));
            cleanButton.setVisibility(View.VISIBLE);
        }
    }

}
