/*
 * Runs the big-files screen through five states (scanning, results shown, deleting, fully cleaned,
 * partially cleaned), kept in state and saved across recreation. A BigFilesScanTask walks storage
 * and reports through onScanProgress and onScanFinished; a BigFilesDeleteTask is then started on
 * the adapter's list. Both tasks sit in static fields so a recreated instance can take them over
 * in onCreate, and each finish callback clears its field only when the task points at the calling
 * instance. The adapter's list is the selection model: row taps and menu actions change its
 * selected flags, after which onSelectionChanged recomputes the total and rebuilds the menu.
 * Tapping a row opens a full-screen slider that grows out of that row and shrinks back into it on
 * close.
 */
package com.ralrobex.master.all.bigfilescleaner;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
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

public class BigFilesCleanActivity extends AppCompatActivity implements
    View.OnClickListener, BigFilesAdapter.ItemActionListener, ImageSliderAdapter.SelectionListener {

    /**
     * Length in milliseconds of both the background colour fade and the move-and-scale animation
     * run when the detail overlay opens or closes.
     */
    static final int OVERLAY_TRANSITION_DURATION = 300;
    /**
     * Values of state; saved under KEY_STATE and switched on in onCreate to rebuild the screen
     * after recreation.
     */
    static final int STATE_SCANNING = 0;
    static final int STATE_SCAN_DONE = 1;
    static final int STATE_CLEANING = 2;
    static final int STATE_DONE = 3;
    static final int STATE_PARTIALLY_CLEANED = 4;
    static final String KEY_STATE = "state";
    /**
     * Written only in STATE_SCAN_DONE, STATE_CLEANING and STATE_PARTIALLY_CLEANED, and read back
     * in the same three states.
     */
    static final String KEY_FOUND_FILES = "data";
    /**
     * Holds the BigFileInfo entries shown in the recycler; their selected flags feed the size
     * totals and the menu, and the same list object is handed to the delete task.
     */
    BigFilesAdapter adapter;
    CollapsingToolbarLayout collapsingToolbar;
    TextView summaryText;
    AppBarLayout appBar;
    RingProgressBar progressBar;
    TextView actionButton;
    TextView cancelButton;
    AppCompatImageView emptyImage;
    /**
     * contentLayout hosts the detail popup and is the view that showOverlay and hideOverlay move
     * and scale; footerLayout is hidden once scanning ends.
     */
    FrameLayout contentLayout, footerLayout;
    // Animation states.
    private float translationXStart, translationYStart, scaleXStart, scaleYStart;
    AppCompatImageView scanImageView;
    /**
     * Created once per instance; startScanAnimation makes it loop and onScanFinished stops it.
     */
    AnimatedVectorDrawableCompat scanAnimation;
    /**
     * Non-null while the overlay is open, which is how cancelOrFinish knows to close it before
     * finishing.
     */
    SliderPage detailPopup;
    /**
     * An int field starts at 0, which is STATE_SCANNING, until a branch below sets it.
     */
    int state;
    /**
     * Static so a running task outlives the instance that started it across a configuration change
     * and the next onCreate can hand it the new instance; they stay set until a finish callback
     * from the attached instance or cancelOrFinish clears them.
     */
    static BigFilesScanTask scanTask;
    static BigFilesDeleteTask deleteTask;
    /**
     * Shared by onScanProgress and onCleanProgress for their throttle; starting at 0 lets the
     * first update through.
     */
    long lastUpdateTime; // ms

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_files_clean);

        contentLayout = findViewById(R.id.container);
        footerLayout = findViewById(R.id.footer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        detailPopup = null;
        lastUpdateTime = 0;

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        actionButton = findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        summaryText = findViewById(R.id.file_summary);
        collapsingToolbar = findViewById(R.id.collapsing);

        appBar = findViewById(R.id.appbar);

        emptyImage = findViewById(R.id.empty_view_image);
        progressBar = findViewById(R.id.circle_progress);
        scanImageView = findViewById(R.id.clean_image_view);
        scanAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.phone_clean_detect_jump);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Starts empty; the scan result or a restored list arrives later through setItems.
        adapter = new BigFilesAdapter(new ArrayList<>(), this);
        // Row clicks and selection toggles come back to this activity through the
        // ItemActionListener methods.
        adapter.setListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Specify an adapter
        recyclerView.setAdapter(adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
            DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(itemDecoration);

        // The toolbar's back arrow behaves like the back key and the Cancel button.
        toolbar.setNavigationOnClickListener(v -> {
            onNavigationClick(v);
        });

        // On a fresh start, any scan left over from an earlier instance is stopped before the
        // static field is replaced by a new one. A restore while scanning or cleaning with no task
        // left (the process was killed) starts afresh too.
        if (savedInstanceState == null || (scanTask == null && deleteTask == null
                && (savedInstanceState.getInt(KEY_STATE) == STATE_SCANNING || savedInstanceState.getInt(KEY_STATE) == STATE_CLEANING))) {
            // cancel(true) may interrupt the stale task's thread, and its directory walk stops at
            // its next isCancelled check.
            if (scanTask != null) {
                NativeFileUtil.stopRunning();
                scanTask.cancel(true);
            }
            // Keep the screen from locking on.
            try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Throwable ignored) {}

            // Started before the task so the animation already runs while the task counts files in
            // the background.
            startScanAnimation();
            // Stored statically so a later recreation finds this task and reattaches it.
            scanTask = new BigFilesScanTask(this);
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            state = STATE_SCANNING;

        } else {
            // The saved state decides how the screen is rebuilt; the list is only read in the
            // states that saved it.
            int savedState = savedInstanceState.getInt(KEY_STATE);
            // Reattach task if it is still running.
            if (scanTask != null) {
                // Keep the screen from locking on.
                try {getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);} catch (Throwable ignored) {}
                // Redirects the running scan's callbacks to this instance. In STATE_SCANNING none
                // of the branches below match, so state keeps its default 0, which is
                // STATE_SCANNING.
                scanTask.setActivity(this);
                if (savedState == STATE_SCANNING) {
                    startScanAnimation();
                }
            }

            if (deleteTask != null) {
                // Passes this instance to the delete task that is still running.
                deleteTask.attachActivity(this);
            }

            // Restore the file list
            if (savedState == STATE_SCAN_DONE) {
                // The restored list goes down the same path as a fresh result and keeps its
                // selected flags, so the total shows the saved selection.
                onScanFinished(restoreFileList(savedInstanceState));
            } else if (savedState == STATE_PARTIALLY_CLEANED) {
                // Replaying onCleanFinished with the saved list takes the partial branch again as
                // long as one entry is still selected.
                onCleanFinished(restoreFileList(savedInstanceState));
            } else if (savedState == STATE_DONE) {
                // Null takes the fully-cleaned branch while the adapter is still the empty list
                // made above.
                onCleanFinished(null);
            } else if (savedState == STATE_CLEANING) {
                // Still deleting: the list keeps the selection whose size is shown when it ends.
                state = STATE_CLEANING;
                adapter.setItems(restoreFileList(savedInstanceState));
            }
        }
        initExtraListeners();
        initExtraViews();
    }

    private void onNavigationClick(View v) {
        cancelOrFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initExtraViews() {
    }

    private void initExtraListeners() {
    }

    /**
     * The cast needs getItems() to return an ArrayList; each BigFileInfo writes its path, size and
     * selected flag.
     */
    private void saveFileList(Bundle outState, List<BigFilesScanTask.BigFileInfo> fileList) {
        // Save the list of files found so far.
        outState.putParcelableArrayList(KEY_FOUND_FILES, (ArrayList<? extends Parcelable>) fileList);
    }

    // Plays the scanning animation in a loop.
    private void startScanAnimation() {
        // Each end callback posts a restart onto the image view's message queue, so the drawable
        // plays again and again until stopped.
        scanAnimation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            private void restartAnimation() {
                scanAnimation.start();
            }
            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                if (scanAnimation != null && scanImageView != null) {
                    scanImageView.post(()->restartAnimation());
                }
            }

            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }
        });
        scanImageView.setImageDrawable(scanAnimation);
        scanAnimation.start();
    }

    /**
     * Checks in a fixed order: a scan task, then a delete task, then an open overlay, and only
     * then finishes. A running task is cancelled with cancel(false), which leaves the screen open
     * so the task's own cancel path can report what it has; a task that is not running lets the
     * activity finish. The static field is cleared either way, so a second press no longer sees
     * that task and falls through to the next check.
     */
    private void cancelOrFinish() {
        if (scanTask != null) {
            if (scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                scanTask.cancel(false);
            } else {
                finish();
            }
            scanTask = null;

        } else if (deleteTask != null) {
            if (deleteTask.getStatus() == AsyncTask.Status.RUNNING) {
                deleteTask.cancel(false);
            } else {
                finish();
            }
            deleteTask = null;

        } else if (detailPopup != null) {
            // Cleared before the close animation starts, so a press during that animation falls
            // through to finish().
            detailPopup = null;
            hideOverlay();
        } else {
            finish();
        }
    }

    /**
     * Bundle returns null when nothing was saved under KEY_FOUND_FILES.
     */
    private List<BigFilesScanTask.BigFileInfo> restoreFileList(Bundle savedInstanceState) {
        // Restore the list of files found so far.
        return savedInstanceState.getParcelableArrayList(KEY_FOUND_FILES);
    }

    /**
     * Applies the ARGB colour the evaluator produced for the current frame.
     */
    private void updateHideOverlayBackground(ValueAnimator animation) {
        contentLayout.setBackgroundColor((int)animation.getAnimatedValue());
    }

    private void updateShowOverlayBackground(ValueAnimator animation) {
        contentLayout.setBackgroundColor((int)animation.getAnimatedValue());
    }

    /**
     * Reached from the scan task with its results, with null after a cancel that found nothing,
     * and from onCreate with a restored list. Null or empty shows the empty state. Only a task
     * attached to this instance is cleared, so a late result of an older one keeps a newer scan.
     */
    public void onScanFinished(List<BigFilesScanTask.BigFileInfo> fileList) {
        if (scanTask != null && scanTask.activityRef.get() == this)
            this.scanTask = null;
        cancelButton.setVisibility(View.INVISIBLE);
        scanAnimation.stop();
        scanImageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        state = STATE_SCAN_DONE;
        footerLayout.setVisibility(View.INVISIBLE);

        try {
            // Clears the keep-screen-on flag that was added when the scan started or was
            // reattached.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (fileList == null || fileList.size() == 0) { // no results: show empty state
            emptyImage.setVisibility(View.VISIBLE);
            // An animated result image stands in for the list when nothing large was found.
            AnimatedVectorDrawableCompat resultAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.phone_clean_result_jump);
            emptyImage.setImageDrawable(resultAnimation);
            resultAnimation.start();
            findViewById(R.id.result_panel);

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            // Entries from a fresh scan are all unselected, so a new result shows a total of 0
            // until the user picks files; a restored list shows its saved selection.
            String summary = getResources().getString(R.string.file_size_total, ImageUtils.formatSize(calculateSelectedSize(fileList)));
            summaryText.setText(summary);
            collapsingToolbar.setTitle(getResources().getString(R.string.select_files_to_delete));
            adapter.setItems(fileList);
            actionButton.setVisibility(View.VISIBLE);
            // Rebuilds the menu so Select All and Deselect All match the new list.
            invalidateOptionsMenu();
        }
    }

    /**
     * Example of the throttle: with the last update at 1000 ms, a call at 1050 is dropped and one
     * at 1101 is shown. A negative gap, when the wall clock moved back, also lets the update
     * through so the throttle cannot stay shut.
     */
    public void onScanProgress(String path, int progress) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastUpdateTime < 0 || currentTime - this.lastUpdateTime > 100) { // rate-limiter: ignore calls faster than threshold (100 ms)
            summaryText.setText(path);
            progressBar.setProgress(progress);
            lastUpdateTime = currentTime;
        }
    }

    @Override
    public void onSelectionChanged() {
        // Totals only the entries whose selected flag is set, then rebuilds the menu so its
        // entries match the new selection.
        final String summary = getResources().getString(R.string.file_size_total,
                    ImageUtils.formatSize(calculateSelectedSize(adapter.getItems())));
        summaryText.setText(summary);
        invalidateOptionsMenu();
    }

    @Override
    public void onItemClick(int position, View view) {
        // The slider list has one entry per row in the same order, so position opens the tapped
        // file.
        detailPopup = SliderPage.create(this, this, buildSelectionList(), position);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        // The popup fills contentLayout, which showOverlay then animates out of the tapped row's
        // bounds.
        contentLayout.addView(detailPopup.getRootView(), params);
        showOverlay(view);
    }

    @Override
    public void onItemSelected(int position, boolean selected) {
        // position indexes the adapter's current list; the flag is set on that shared entry, the
        // row is redrawn, and the total and menu follow.
        BigFilesScanTask.BigFileInfo info = adapter.getItems().get(position);
        info.selected = selected;
        adapter.notifyItemChanged(position);
        onSelectionChanged();
    }

    // Shrinks the overlay back into the item it was opened from.
    void hideOverlay() {
        // Fades from the app background colour back to white, the reverse of the fade in
        // showOverlay.
        int startColor = this.getResources().getColor(R.color.background);
        int endColor = Color.WHITE;
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnim.setDuration(OVERLAY_TRANSITION_DURATION);
        colorAnim.addUpdateListener(animation -> {
            updateHideOverlayBackground(animation);
        });
        colorAnim.start();

        contentLayout.setPivotX(0.5f);
        contentLayout.setPivotY(0.5f);
        // Plays the transform recorded by showOverlay backwards, from identity to the stored start
        // offsets and scales, so the overlay shrinks toward the row it grew from.
        PropertyValuesHolder transYHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
            0, translationYStart);
        PropertyValuesHolder transXHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
            0, translationXStart);
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X,
            1, scaleXStart);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y,
            1, scaleYStart);
        ObjectAnimator transformAnimator = ObjectAnimator.ofPropertyValuesHolder(
            contentLayout, transXHolder, transYHolder, scaleXHolder, scaleYHolder);
        transformAnimator.setDuration(OVERLAY_TRANSITION_DURATION);
        transformAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the popup and resetting translation and scale to identity means the
                // next showOverlay starts from an untransformed layout.
                contentLayout.removeAllViews();
                contentLayout.setVisibility(View.INVISIBLE);
                contentLayout.setTranslationX(0);
                contentLayout.setTranslationY(0);
                contentLayout.setScaleX(1);
                contentLayout.setScaleY(1);
                detailPopup = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        transformAnimator.start();
    }

    // Grows the overlay out of the clicked item.
    void showOverlay(View sourceView) {
        contentLayout.setVisibility(View.VISIBLE);
        int startColor = Color.WHITE;
        int endColor = this.getResources().getColor(R.color.background);
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnim.setDuration(OVERLAY_TRANSITION_DURATION);
        colorAnim.addUpdateListener(animation -> {
            updateShowOverlayBackground(animation);
        });
        colorAnim.start();

        int[] locationSrc = new int[2];
        // The screen positions of the tapped row and of the overlay set where the grow animation
        // begins.
        sourceView.getLocationOnScreen(locationSrc);

        contentLayout.setPivotX(0.5f);
        contentLayout.setPivotY(0.5f);
        int[] locationDest = new int[2];
        contentLayout.getLocationOnScreen(locationDest);
        // Example: a row at screen y 800 over a layout whose top is at y 200 starts the overlay
        // 600 px lower, then slides it up to 0.
        float baseTranslationY = locationSrc[1] - locationDest[1];
        translationYStart = baseTranslationY;
        PropertyValuesHolder transYHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
            baseTranslationY, 0);
        // The horizontal start offset is the row's screen x as it stands.
        float baseTranslationX = locationSrc[0];
        translationXStart = baseTranslationX;
        PropertyValuesHolder transXHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
            baseTranslationX, 0);
        // Example: a 1080 px wide row in a 1080 px wide layout gives a start scale of 1, and a 160
        // px tall row in a 1600 px tall layout gives 0.1, so the overlay starts as a row-sized
        // strip.
        float baseScaleX = (float)sourceView.getWidth() / (float)contentLayout.getMeasuredWidth();
        // Each start value is kept in a field so hideOverlay can run the same path back.
        scaleXStart = baseScaleX;
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X,
            baseScaleX, 1);
        float baseScaleY = (float)sourceView.getHeight() / (float)contentLayout.getMeasuredHeight();
        scaleYStart = baseScaleY;
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y,
            baseScaleY, 1);
        ObjectAnimator transformAnimator = ObjectAnimator.ofPropertyValuesHolder(
            contentLayout, transXHolder, transYHolder, scaleXHolder, scaleYHolder);
        transformAnimator.setDuration(OVERLAY_TRANSITION_DURATION);
        transformAnimator.start();
    }

    @Override
    public void onClick(View v) {
        // The action button starts deleting the selection; the Cancel button goes through the same
        // path as the back key.
        switch(v.getId()) {
            case R.id.btn_action:
                startClean();
                break;
            case R.id.btn_cancel:
                cancelOrFinish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the platform does not finish the activity on
        // its own and cancelOrFinish decides between cancelling a task, closing the overlay and
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Treat this button like the Cancel button.
            cancelOrFinish();
            return true;
        }
        return false;
    }

    /**
     * Sums size over the selected entries only; an empty list gives 0. Example: selected entries
     * of 200 and 100 bytes plus an unselected one of 50 give 300.
     */
    long calculateSelectedSize(List<BigFilesScanTask.BigFileInfo> fileList) {
        long total = 0;
        for (BigFilesScanTask.BigFileInfo info : fileList) {
            if (info.selected) {
                total += info.size;
            }
        }
        return total;
    }

    /**
     * One ImageItem per adapter entry, in list order and carrying each selected flag, so slider
     * positions line up with list positions.
     */
    List<ImageSliderAdapter.ImageItem> buildSelectionList() {
        List<BigFilesScanTask.BigFileInfo> sourceList = adapter.getItems();
        List<ImageSliderAdapter.ImageItem> selectionList = new ArrayList<>();
        for (BigFilesScanTask.BigFileInfo item : sourceList) {
            selectionList.add(new ImageSliderAdapter.ImageItem(item.path, item.selected));
        }
        return selectionList;
    }

    void startClean() {
        // With nothing selected only a snackbar is shown and the state does not change.
        if (adapter.noneSelected()) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.body_view),
                R.string.clean_none_selected, Snackbar.LENGTH_LONG);
            snackbar.show();
            return;
        }
        // state is set before the menu rebuild so onCreateOptionsMenu sees STATE_CLEANING and
        // leaves the selection menu out.
        this.state = STATE_CLEANING;
        invalidateOptionsMenu();
        appBar.setExpanded(true);

        // The adapter's own list object is passed, so the task and the adapter work on the same
        // BigFileInfo entries.
        deleteTask = new BigFilesDeleteTask(this);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getItems());
        actionButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        collapsingToolbar.setTitle(getResources().getString(R.string.cleaning));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The list stays hidden while deleting and is shown again only in the partial-clean case
        // of onCleanFinished.
        recyclerView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No selection menu while deleting: the delete task reads each file's flag as it goes.
        if (state == STATE_CLEANING)
            return super.onCreateOptionsMenu(menu);
        // Runs again after every invalidateOptionsMenu call, so the menu always reflects the
        // current selection.
        getMenuInflater().inflate(R.menu.bigfiles_cleaner_menu, menu);
        // Exclude Select All if they are already all selected,
        // and Deselect All if none are selected.
        if (adapter.areAllSelected()) {
            menu.removeItem(R.id.action_select_all);
        } else if (adapter.noneSelected()) {
            menu.removeItem(R.id.action_deselect_all);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_select_all:
                // After select all or deselect all, onSelectionChanged refreshes the total and
                // rebuilds this menu, which then drops the entry that no longer applies.
                adapter.selectAll();
                onSelectionChanged();
                return true;
            case R.id.action_deselect_all:
                adapter.deselectAll();
                onSelectionChanged();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onCleanFinished(List<BigFilesScanTask.BigFileInfo> fileList) {
        if (deleteTask != null && deleteTask.activityRef.get() == this)
            deleteTask = null;
        invalidateOptionsMenu();
        cancelButton.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);

        // Fully done when the list is null or none of its entries is still selected. Example: [a
        // unselected, b selected] has b left, so the screen goes to STATE_PARTIALLY_CLEANED with
        // b's size as the total.
        boolean everythingDeleted = true;

        if (fileList != null) {
            for (BigFilesScanTask.BigFileInfo info : fileList) {
                if (info.selected) {
                    everythingDeleted = false;
                    break;
                }
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (everythingDeleted) {
            progressBar.setVisibility(View.INVISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat resultAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.phone_clean_result_jump);
            emptyImage.setImageDrawable(resultAnimation);
            resultAnimation.start();
            this.state = STATE_DONE;
            findViewById(R.id.result_panel);
            // Sums the adapter's selected entries. After a STATE_DONE restore the adapter is still
            // empty, so this is 0 and the summary is blanked.
            long freed = calculateSelectedSize(adapter.getItems());
            if (freed != 0) {
                summaryText.setText(getResources().getString(R.string.file_size_freed,
                    ImageUtils.formatSize(freed)));
            } else {
                summaryText.setText("");
            }
            collapsingToolbar.setTitle(getResources().getString(R.string.freed_space));
        } else {
            this.state = STATE_PARTIALLY_CLEANED;
            recyclerView.setVisibility(View.VISIBLE);

            // The passed list replaces the adapter's and is what a later press of the action
            // button hands to the delete task.
            adapter.setItems(fileList);
            adapter.notifyDataSetChanged();
            String summary = getResources().getString(R.string.file_size_total,
                ImageUtils.formatSize(calculateSelectedSize(adapter.getItems())));
            summaryText.setText(summary);
            // Showing the action button again lets startClean run on the entries that are still
            // selected.
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same throttle and same lastUpdateTime as onScanProgress, so an update arriving within 100 ms
     * of the last scan update is dropped.
     */
    public void onCleanProgress(String path, int progress) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastUpdateTime < 0 || currentTime - this.lastUpdateTime > 100) { // rate-limiter: ignore calls faster than threshold (100 ms)
            summaryText.setText(path);
            progressBar.setProgress(progress);
            lastUpdateTime = currentTime;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back to choose between starting a scan and rebuilding the screen.
        outState.putInt(KEY_STATE, state);
        // Only these three states have a list worth restoring. In the other states onCreate does
        // not read it.
        if (this.state == STATE_SCAN_DONE || this.state == STATE_CLEANING || this.state == STATE_PARTIALLY_CLEANED) {
            saveFileList(outState, adapter.getItems());
        }
    }
}
