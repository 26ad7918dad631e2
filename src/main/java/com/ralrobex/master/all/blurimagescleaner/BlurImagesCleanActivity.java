/*
 * Scans for blurry images with a BlurImagesScanTask, shows the hits in a three-column grid through
 * BlurImagesAdapter, and deletes the selected ones with a BlurImagesDeleteTask. Both tasks sit in
 * static fields so they outlive a recreated activity; onCreate rebinds them with setActivity, and
 * the public callbacks onScanProgress, onScanResultsReady, onDeleteProgress and onCleanFinished
 * drive the views. The int state tracks the phase and, with the adapter's list, is written by
 * onSaveInstanceState and replayed in onCreate. Tapping an item opens a SliderPage preview in an
 * overlay that grows from the tapped view and shrinks back on back press.
 */
package com.ralrobex.master.all.blurimagescleaner;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class BlurImagesCleanActivity extends AppCompatActivity implements View.OnClickListener, BlurImagesAdapter.SelectionListener, ImageSliderAdapter.SelectionListener {

    AppCompatImageView emptyIcon;
    BlurImagesAdapter adapter;
    TextView cancelButton, cleanButton, statusText;
    CollapsingToolbarLayout toolbarLayout;
    RingProgressBar progressBar;
    AppCompatImageView scanAnimationView;
    AnimatedVectorDrawableCompat scanAnimation;
    /**
     * Time in milliseconds of the last status text update; scan and delete progress share it, and
     * onCreate's start value 0 lets the first call through.
     */
    long lastStatusUpdate;
    /**
     * Static so a running delete survives activity recreation; handleBackPressed and
     * onCleanFinished set it back to null.
     */
    static BlurImagesDeleteTask deleteTask;
    AppBarLayout appBarLayout;
    FrameLayout overlayContainer;
    /**
     * Non-null while the preview overlay is open, which makes handleBackPressed collapse the
     * preview instead of finishing.
     */
    SliderPage previewPopup;
    /**
     * These four hold the start transform written by animateExpandFrom, and animateCollapse
     * animates back to them, so a collapse relies on an earlier expand.
     */
    private float translationYStart;
    private float translationXStart;
    private float scaleXStart;
    private float scaleYStart;
    FrameLayout progressContainer;
    /**
     * Phase: 0 scanning, 1 showing scan results, 2 deleting, 3 every selected file gone, 4 a
     * delete left selected files.
     */
    int state;
    /**
     * Static like deleteTask; a new one is started only in the fresh-start branch of onCreate.
     */
    static BlurImagesScanTask scanTask;

    /**
     * The toolbar's navigation icon behaves like the back key.
     */
    private void onNavigationClick(View view) {
        handleBackPressed();
    }

    //当前为空实现
    private void setupExtraLayout() {

    }

    //当前为空实现
    private void setupOptionalFeatures() {

    }

    //保存模糊图像扫描结果到Bundle（转换为ArrayList）
    private void saveScanResults(Bundle bundle, List<BlurImagesScanTask.BlurFileInfo> results) {
        // The raw cast needs the list to be an ArrayList at runtime, otherwise it throws
        // ClassCastException.
        bundle.putParcelableArrayList("data", (ArrayList) results);
    }

    /**
     * 启动扫描动画并设置动画循环回调
     * - 注册动画回调：在动画结束时自动在视图线程重新开始动画
     * - 安全检查：仅当scanAnimation和scanAnimationView有效时才重启动画
     * - 初始化动画：设置ImageView并开始动画播放
     */
    private void startScanAnimation() {
        scanAnimation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            //重新开始动画（在视图的UI线程执行）
            private void restartAnimation() {
                scanAnimation.start();
            }

            //动画结束时调用（重写父类方法）
            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                if (scanAnimation != null && scanAnimationView != null) {
                    // Posting defers the restart until after the end callback has returned.
                    scanAnimationView.post(() -> {
                        restartAnimation();
                    });
                }

            }

            //动画开始时调用（重写父类方法，当前无操作）
            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }
        });
        scanAnimationView.setImageDrawable(scanAnimation);
        scanAnimation.start();
    }

    /**
     * 处理返回键点击事件
     * - 优先处理扫描任务：取消或结束扫描并重置扫描任务实例
     * - 其次处理删除任务：取消或结束删除并重置删除任务实例
     * - 最后处理预览界面：若预览界面存在则关闭，否则结束Activity
     */
    private void handleBackPressed() {
        // A running task is only asked to stop, without interrupting it, and the activity stays
        // open; a pending or finished task ends the activity. The field is cleared either way, so
        // a second back press falls through to the next branch.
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
        } else if (previewPopup != null) {
            // Cleared before the collapse starts, so a back press during the animation no longer
            // reaches this branch.
            previewPopup = null;
            animateCollapse();
        } else {
            finish();
        }

    }

    //从Bundle中恢复模糊图像扫描结果
    private List<BlurImagesScanTask.BlurFileInfo> restoreScanResults(Bundle bundle) {
        return bundle.getParcelableArrayList("data");
    }

    //收缩动画颜色更新回调，更新预览容器背景色
    private void onCollapseColorUpdate(ValueAnimator animator) {
        // The value is an Integer because ArgbEvaluator blends the two int color endpoints.
        overlayContainer.setBackgroundColor((Integer) animator.getAnimatedValue());
    }

    //展开动画颜色更新回调，更新预览容器背景色
    private void onExpandColorUpdate(ValueAnimator animator) {
        overlayContainer.setBackgroundColor((Integer) animator.getAnimatedValue());
    }

    /**
     * 处理扫描结果就绪回调
     * - 隐藏加载进度UI和扫描动画
     * - 更新页面状态为扫描完成
     * - 根据扫描结果设置UI（有结果时显示列表和清理按钮，无结果时显示空图标）
     *
     * @param list 扫描结果列表，可能为null或空列表
     */
    public void onScanResultsReady(List<BlurImagesScanTask.BlurFileInfo> list) {
        // Only a task attached to this instance is cleared, so a late result of an older one keeps
        // a newer scan.
        if (scanTask != null && scanTask.activityRef.get() == this)
            scanTask = null;
        progressContainer.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        scanAnimation.stop();
        scanAnimationView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        state = 1;
        try {
            // Clears the keep-screen-on flag, which onCreate adds while scanning. Failures are ignored.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // A null or empty result shows the animated empty icon instead of the grid, and the clean
        // button stays hidden.
        if (list != null && list.size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            // The total counts only entries whose selected flag is already set.
            String statusMsg = getResources().getString(R.string.file_size_total, ImageUtils.formatSize(sumSelectedSize(list)));
            statusText.setText(statusMsg);
            toolbarLayout.setTitle(getResources().getString(R.string.blurry_images_title));
            // The adapter takes this list, which the save, preview and delete code later read back
            // through getFileInfos.
            adapter.setFileInfos(list);
            invalidateOptionsMenu();
            cleanButton.setVisibility(View.VISIBLE);
        } else {
            emptyIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat emptyDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.phone_clean_result_jump);
            emptyIcon.setImageDrawable(emptyDrawable);
            emptyDrawable.start();
            findViewById(R.id.result_panel);
            statusText.setText(R.string.no_blurry_images);
            toolbarLayout.setTitle(getResources().getString(R.string.blurry_images_title));
        }
    }

    /**
     * 处理扫描进度更新回调
     * - 限流更新UI：仅当时间间隔超过100ms时更新状态/进度
     * - 更新进度：设置进度百分比和状态文本
     *
     * @param status   当前状态文本
     * @param progress 进度百分比（0-100）
     */
    public void onScanProgress(String status, int progress) {
        long now = System.currentTimeMillis();
        // Throttle: with the last update at 1000 ms, calls at 1050 and 1100 are skipped and one at
        // 1101 updates; a negative difference from a clock set back also updates, so the text
        // cannot stay frozen.
        if (now - lastStatusUpdate < 0L || now - lastStatusUpdate > 100L) {
            statusText.setText(status);
            progressBar.setProgress(progress);
            lastStatusUpdate = now;
        }

    }

    //文件选中状态变化回调（重写自SelectionListener）
    @Override
    public void onSelectionChanged() {
        // Recomputes the total from the adapter's flags and invalidates the menu so the select-all
        // or deselect-all item matches the new selection.
        String statusMsg = getResources().getString(R.string.file_size_total, ImageUtils.formatSize(sumSelectedSize(adapter.getFileInfos())));
        statusText.setText(statusMsg);
        invalidateOptionsMenu();
    }

    /**
     * 处理文件项点击回调
     * - 创建预览界面：通过SliderPage展示文件列表及当前文件
     * - 配置预览界面参数：全屏显示，填充整个容器
     * - 添加预览界面到容器并触发展开动画
     *
     * @param position 当前点击的文件项位置
     * @param view     当前点击的文件项视图（用于获取动画起始位置和尺寸）
     */
    @Override
    public void onItemClick(int position, View view) {
        // The preview gets paths and flags in adapter order, so a position it reports to
        // onItemSelected indexes the adapter's list directly.
        previewPopup = SliderPage.create(this, this, buildPreviewItems(), position);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        overlayContainer.addView(previewPopup.getRootView(), params);
        animateExpandFrom(view);
    }

    //文件选中/取消选中回调（重写自SelectionListener）
    @Override
    public void onItemSelected(int position, boolean selected) {
        // Writes the flag into the adapter's list, rebinds that cell, then refreshes the total and
        // the menu.
        adapter.getFileInfos().get(position).selected = selected;
        adapter.notifyItemChanged(position);
        onSelectionChanged();
    }

    /**
     * 收缩预览界面的方法，支持颜色渐变和位移缩放动画。
     * 动画完成后清理视图和状态，恢复原始布局。
     */
    void animateCollapse() {
        int color = getResources().getColor(R.color.background);
        // The background fades from the resource color to white.
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, Color.WHITE);
        colorAnimator.setDuration(300L);
        colorAnimator.addUpdateListener((animation) -> {
            onCollapseColorUpdate(animation);
        });
        colorAnimator.start();
        // Pivot values are pixel offsets, so 0.5 anchors scaling near the container's top-left
        // corner, which lets the stored translations line it up with the tapped item.
        overlayContainer.setPivotX(0.5F);
        overlayContainer.setPivotY(0.5F);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0F, translationYStart);
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0F, translationXStart);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0F, scaleXStart);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0F, scaleYStart);
        // Plays the expand in reverse, from identity back to the start values recorded by
        // animateExpandFrom.
        ObjectAnimator transformAnimator = ObjectAnimator.ofPropertyValuesHolder(overlayContainer, translationX, translationY, scaleX, scaleY);
        transformAnimator.setDuration(300L);
        transformAnimator.addListener(new Animator.AnimatorListener() {
            //动画开始
            @Override
            public void onAnimationStart(Animator animator) {
            }

            //动画取消
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            //动画结束
            @Override
            public void onAnimationEnd(Animator animator) {
                // Resetting the transform leaves the container at identity for the next expand.
                overlayContainer.removeAllViews();
                overlayContainer.setVisibility(View.INVISIBLE);
                overlayContainer.setTranslationX(0.0F);
                overlayContainer.setTranslationY(0.0F);
                overlayContainer.setScaleX(1.0F);
                overlayContainer.setScaleY(1.0F);
                previewPopup = null;
            }

            //动画重复
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        transformAnimator.start();
    }

    /**
     * 从项目触发展开预览界面，支持位置平移动画。
     * 通过颜色渐变和变换动画实现从项目到全屏的平滑过渡。
     */
    void animateExpandFrom(View view) {
        // Made visible first so the preview shows while it grows.
        overlayContainer.setVisibility(View.VISIBLE);
        int color = getResources().getColor(R.color.background);
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, color);
        colorAnimator.setDuration(300L);
        colorAnimator.addUpdateListener((animation) -> {
            onExpandColorUpdate(animation);
        });
        colorAnimator.start();
        overlayContainer.setPivotX(0.5F);
        overlayContainer.setPivotY(0.5F);
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] containerLocation = new int[2];
        overlayContainer.getLocationOnScreen(containerLocation);
        // Y is measured from the container's own top, e.g. an item at screen y 600 over a
        // container at y 200 starts 400 px down.
        translationYStart = viewLocation[1] - containerLocation[1];
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationYStart, 0.0F);
        translationXStart = viewLocation[0];
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translationXStart, 0.0F);
        // E.g. a 360 px wide item in a 1080 px wide container starts at scale 1/3 and grows to 1.
        scaleXStart = (float) view.getWidth() / (float) overlayContainer.getMeasuredWidth();
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, scaleXStart, 1.0F);
        scaleYStart = (float) view.getHeight() / (float) overlayContainer.getMeasuredHeight();
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleYStart, 1.0F);
        ObjectAnimator transformAnimator = ObjectAnimator.ofPropertyValuesHolder(overlayContainer, translationX, translationY, scaleX, scaleY);
        transformAnimator.setDuration(300L);
        transformAnimator.start();
    }

    //点击事件回调（重写自View.OnClickListener）
    @Override
    public void onClick(View view) {
        // The cancel button takes the same path as back, so it cancels a running task or finishes.
        int id = view.getId();
        if (id != R.id.btn_action) {
            if (id == R.id.btn_cancel)
                handleBackPressed();
        } else {
            startClean();
        }

    }

    /**
     * Activity创建回调
     * - 初始化布局和核心组件（ImageView、RecyclerView、Toolbar等）
     * - 绑定点击事件并初始化适配器和LayoutManager
     * - 扫描期间保持屏幕常亮，处理配置变更（如屏幕旋转）
     * - 处理首次启动或恢复场景，初始化/恢复扫描任务
     * - 启动扫描动画
     *
     * @param savedInstanceState 保存的实例状态Bundle，用于恢复扫描状态和结果
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  // 调用父类方法，确保生命周期完整性
        setContentView(R.layout.activity_blur_images_clean);
        overlayContainer = findViewById(R.id.container);
        progressContainer = findViewById(R.id.footer);
        lastStatusUpdate = 0L;
        previewPopup = null;
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        cleanButton = findViewById(R.id.btn_action);
        cleanButton.setOnClickListener(this);
        statusText = findViewById(R.id.file_summary);
        toolbarLayout = findViewById(R.id.collapsing);
        appBarLayout = findViewById(R.id.appbar);
        emptyIcon = findViewById(R.id.empty_view_image);
        progressBar = findViewById(R.id.circle_progress);
        scanAnimationView = findViewById(R.id.clean_image_view);
        scanAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Starts with an empty list; scan results or a restored list replace it.
        adapter = new BlurImagesAdapter(new ArrayList<>(), this);
        adapter.setSelectionListener(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        ImageUtils.addDividerDecoration(this, recyclerView);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener((view) -> {
            onNavigationClick(view);
        });
        // Fresh start: a leftover static scan from an earlier instance is stopped, both natively
        // and as a task, before a new one begins. A restore while scanning or deleting with no task
        // left (the process was killed) starts afresh too.
        if (savedInstanceState == null || (scanTask == null && deleteTask == null
                && (savedInstanceState.getInt("state") == 0 || savedInstanceState.getInt("state") == 2))) {
            if (scanTask != null) {
                NativeFileUtil.stopRunning();
                scanTask.cancel(true);
            }
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable ignored) {
            }

            startScanAnimation();
            scanTask = new BlurImagesScanTask(this);
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Marks a scan in progress; onScanResultsReady moves the phase to 1.
            state = 0;
        } else {
            // Restore: surviving tasks are rebound to this instance. States 1 and 4 rebuild the
            // view from the saved list, state 2 keeps it for the cleaned size, and state 3 shows
            // the cleaned view.
            int savedState = savedInstanceState.getInt("state");
            // Keep-screen-on is added again only while a scan task survives, since the recreated
            // activity has a new window.
            if (scanTask != null) {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ignored) {
                }

                scanTask.setActivity(this);
                // The animation restarts only when the saved phase was 0; in that case state also
                // keeps its default 0.
                if (savedState == 0)
                    startScanAnimation();
            }

            if (deleteTask != null) {
                deleteTask.setActivity(this);
            }

            if (savedState == 1) {
                onScanResultsReady(restoreScanResults(savedInstanceState));
            } else if (savedState == 4) {
                onCleanFinished(restoreScanResults(savedInstanceState));
            } else if (savedState == 3) {
                // A null list counts as everything cleaned; the adapter is still empty here, so
                // the freed-size text ends up blank.
                onCleanFinished(null);
            } else if (savedState == 2) {
                state = 2;
                adapter.setFileInfos(restoreScanResults(savedInstanceState));
            }
        }

        setupOptionalFeatures();
        setupExtraLayout();
    }

    //创建选项菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No selection menu while deleting (state 2): the delete task reads each flag as it goes.
        if (state == 2)
            return super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.select_menu, menu);
        // A mixed selection keeps both items; if every entry is selected select all is dropped,
        // and if none is selected deselect all is dropped.
        if (adapter.isAllSelected()) {
            menu.removeItem(R.id.action_select_all);
        } else if (adapter.isNoneSelected()) {
            menu.removeItem(R.id.action_deselect_all);
        }

        return true;
    }

    //销毁回调
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //键盘按下回调
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so handleBackPressed decides between cancelling, collapsing and
        // finishing; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPressed();
            return true;
        } else
            return false;
    }


    /**
     * 处理菜单项点击事件
     * - 选中所有项（R.id.action_select_all）：调用adapter.selectAll()选中所有文件
     * - 取消选中所有项（R.id.action_deselect_all）：调用adapter.deselectAll()取消所有文件选中
     * - 其他菜单项：调用父类处理
     *
     * @param item 菜单项对象，包含点击的菜单ID
     * @return 是否已处理该点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.action_select_all) {
            if (itemId != R.id.action_deselect_all)
                return super.onOptionsItemSelected(item);
            adapter.deselectAll();
        } else {
            adapter.selectAll();
        }
        // Both menu actions end by refreshing the total and the menu.
        onSelectionChanged();
        return true;
    }

    //暂停回调
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 保存实例状态
     * - 保存当前状态：用于状态恢复（如扫描中、删除中等）
     * - 保存扫描结果：若状态为扫描完成或删除完成，保存结果列表
     *
     * @param outState 保存实例状态的Bundle，用于恢复时传递数据
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state", state);
        // Only states 1, 2 and 4 store the list; state 2 for the size cleaned when the delete ends.
        // Other states rely on the live static tasks.
        if (state == 1 || state == 2 || state == 4)
            saveScanResults(outState, adapter.getFileInfos());
    }

    /**
     * 清理完成后更新UI状态
     * - 隐藏操作按钮和清理按钮
     * - 检查列表中是否仍有选中项
     * - 没有选中项时显示完成图标和已清理大小，否则重新显示列表和清理按钮
     *
     * @param list 删除后剩余的文件列表（null或不含选中项表示已全部清理）
     */
    public void onCleanFinished(List<BlurImagesScanTask.BlurFileInfo> list) {
        // As in onScanResultsReady, only a task bound to this instance is cleared.
        if (deleteTask != null && deleteTask.activityRef.get() == this)
            deleteTask = null;
        invalidateOptionsMenu();
        cancelButton.setVisibility(View.INVISIBLE);
        cleanButton.setVisibility(View.INVISIBLE);
        // A null list, or one with no entry still selected, counts as all cleaned.
        boolean allCleaned = true;
        if (list != null) {
            for (BlurImagesScanTask.BlurFileInfo info : list) {
                if (info.selected) {
                    allCleaned = false;
                    break;
                }
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (allCleaned) {
            progressBar.setVisibility(View.INVISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat doneDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.phone_clean_result_jump);
            emptyIcon.setImageDrawable(doneDrawable);
            doneDrawable.start();
            state = 3;
            findViewById(R.id.result_panel);
            // Sums over the adapter's list rather than the returned one, which has nothing
            // selected; e.g. selected files of 2 MB and 1 MB give 3 MB freed, while an empty
            // adapter gives 0 and the text is cleared.
            long cleanedSize = sumSelectedSize(adapter.getFileInfos());
            String statusMsg;
            if (cleanedSize != 0L) {
                statusMsg = getResources().getString(R.string.file_size_freed, ImageUtils.formatSize(cleanedSize));
                statusText.setText(statusMsg);
            } else {
                statusText.setText("");
            }

            toolbarLayout.setTitle(getResources().getString(R.string.freed_space));
        } else {
            // State 4 shows what the delete returned and brings back the clean button, so entries
            // still selected can be cleaned again.
            state = 4;
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setFileInfos(list);
            adapter.notifyDataSetChanged();
            String statusMsg = getResources().getString(R.string.file_size_total, ImageUtils.formatSize(sumSelectedSize(adapter.getFileInfos())));
            statusText.setText(statusMsg);
            cleanButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 删除进度更新回调
     * - 限制更新频率为每100ms一次，避免UI频繁刷新
     * - 更新进度条和状态文本
     *
     * @param status   当前状态文本
     * @param progress 当前进度百分比（0-100）
     */
    public void onDeleteProgress(String status, int progress) {
        long now = System.currentTimeMillis();
        // Same 100 ms throttle as onScanProgress, sharing its timestamp.
        if (now - lastStatusUpdate < 0L || now - lastStatusUpdate > 100L) {
            statusText.setText(status);
            progressBar.setProgress(progress);
            lastStatusUpdate = now;
        }

    }

    /**
     * 构建预览项列表
     * - 遍历适配器中的所有文件，构建ImageItem列表
     * - 保留文件路径和选中状态
     *
     * @return 所有文件的ImageItem列表，包含文件路径和选中状态
     */
    List<ImageSliderAdapter.ImageItem> buildPreviewItems() {
        // Entries keep adapter order, so preview positions match adapter positions.
        List<BlurImagesScanTask.BlurFileInfo> fileInfos = adapter.getFileInfos();
        ArrayList<ImageSliderAdapter.ImageItem> items = new ArrayList<>();

        for (BlurImagesScanTask.BlurFileInfo info : fileInfos) {
            items.add(new ImageSliderAdapter.ImageItem(info.path, info.selected));
        }

        return items;
    }

    //计算当前所有选中状态的文件总大小（用于扫描结果或删除结果的空间统计）
    long sumSelectedSize(List<BlurImagesScanTask.BlurFileInfo> list) {
        // Zero for an empty list or when nothing is selected; sizes add up as a long.
        long total = 0L;
        for (BlurImagesScanTask.BlurFileInfo info : list) {
            if (info.selected)
                total += info.size;
        }

        return total;
    }

    //开始删除选中的文件，未选中任何文件时给出提示
    void startClean() {
        // With no selection only a snackbar appears and the state is left unchanged.
        if (adapter.isNoneSelected()) {
            Snackbar.make(this.findViewById(R.id.body_view), R.string.clean_none_selected, Snackbar.LENGTH_LONG).show();
        } else {
            // State is set before invalidating so onCreateOptionsMenu builds no selection menu
            // during the delete.
            state = 2;
            invalidateOptionsMenu();
            appBarLayout.setExpanded(true);
            deleteTask = new BlurImagesDeleteTask(this);
            // The task receives the adapter's list object itself, not a copy.
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getFileInfos());
            cleanButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            toolbarLayout.setTitle(getResources().getString(R.string.cleaning));
            ((RecyclerView) findViewById(R.id.recycler_view)).setVisibility(View.INVISIBLE);
        }
    }
}
