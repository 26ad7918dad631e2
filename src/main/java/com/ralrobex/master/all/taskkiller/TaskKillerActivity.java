/*
 * Lists apps treated as running and kills the selected ones, with an animation marking each phase.
 * onCreate either starts ProcessLoadTask, which builds ProcessItem rows on a pool thread and hands
 * them to the adapter, or calls startScan, which only plays the scan animation for five seconds. A
 * click on start_clean, accepted once the load has finished, samples available memory and starts
 * ProcessKillQueue, which kills one app per 200 ms animation step. When the queue is done the
 * clean animation plays, and its end callback runs onKillFinished to measure the memory change and
 * count it up in megabytes.
 */
package com.ralrobex.master.all.taskkiller;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.utils.DensityUtils;
import com.ralrobex.master.all.utils.UsageStatsHelper;
import com.rennovan.commonresource.commonutils.CommonUtilities;
import com.rennovan.commonresource.customdialog.DialogActionListener;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public class TaskKillerActivity extends AppCompatActivity implements View.OnClickListener, DialogActionListener {
    private AppListAdapter adapter;
    AppCompatImageView cleanIcon;
    /**
     * Set by startKill; while it is running, another startKill returns without doing anything.
     */
    ProcessKillQueue killQueue;
    /**
     * Created once by startLoading; onClick acts only when it exists and has finished, so on the
     * startScan path the clean button stays inert.
     */
    ProcessLoadTask loadTask;
    AppCompatImageView processIcon;
    private boolean pendingRefresh = false;
    private RecyclerView recyclerView;
    /**
     * True when onCreate received saved state; onResume reads it.
     */
    boolean restored = false;
    AppCompatImageView resultIcon;
    AnimatedVectorDrawableCompat scanAnim;
    AppCompatImageView scanIcon;
    private TextView statusText;
    /**
     * Available memory in bytes sampled just before the kills; onKillFinished compares against it.
     */
    private long startMemory;
    /**
     * Posted five seconds after startScan; it ends the looping scan animation, shows the finished
     * state and drops the handler so onDestroy has nothing to remove.
     */
    Runnable finishScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanAnimation();
            showEmptyState();
            handler = null;
        }
    };
    Handler handler;
    int slideDistance = 0;
    AnimatedVectorDrawableCompat cleanAnim;

    private void onNavigateUp(View view) {
        finish();
    }

    /**
     * Finished state for the startScan path: sets the finish status text and plays the done
     * animation.
     */
    private void showEmptyState() {
        RecyclerView recyclerView = findViewById(R.id.process_app_list);
        TextView emptyDesc = findViewById(R.id.empty_description);
        if ("" == null) {
            emptyDesc.setText(R.string.is_running_clean_app);
        }
        statusText.setText(R.string.running_clean_finish);
        playResultAnimation();
    }

    /**
     * The boost time is stored before any check, so even a click that returns early updates it.
     */
    private void startKill() {
        AppPrefs.setLastBoostTime(this, System.currentTimeMillis());
        this.appBar.setExpanded(true);
        if (adapter == null) {
            return;
        }
        // Returns while a previous queue is still killing, so overlapping clicks start only one
        // run.
        ProcessKillQueue proqueue = killQueue;
        if (proqueue != null) {
            if (proqueue.isRunning()) {
                return;
            }
        }
        List<ProcessItem> selApps = adapter.getSelectedApps();
        adapter.saveSelections();
        if (selApps == null) {
            return;
        }
        // The queue takes the selected list itself and removes items from its front as it kills
        // them.
        killQueue = new ProcessKillQueue(this, selApps);
        // Sampled before start(), which kills the first process synchronously, so the memory that
        // kill frees is counted too.
        MemoryUtils.recordBaselineMemory(this);
        startMemory = MemoryUtils.getBaselineMemory();
        killQueue.start();
        findViewById(R.id.start_clean).setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        cleanIcon.setVisibility(View.VISIBLE);
    }

    private void initExtras() {
    }


    /**
     * Loops the CPU animation: each end callback posts a restart through scanIcon and reads
     * scanAnim at run time, so clearing the callbacks or nulling the field ends the loop.
     */
    private void startScanAnimation() {
        scanAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.cpu_anim);
        scanAnim.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                if (scanIcon != null) {
                    scanIcon.post(new Runnable() {
                        @Override
                        public void run() {
                            AnimatedVectorDrawableCompat anim = scanAnim;
                            if (anim != null) {
                                anim.start();
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }
        });
        scanIcon.setVisibility(View.VISIBLE);
        scanIcon.setImageDrawable(scanAnim);
        scanAnim.start();
    }

    /**
     * Writes the adapter's item count into the status text; does nothing while no total memory has
     * been stored in AppPrefs.
     */
    private void updateSummary() {
        if (AppPrefs.getTotalMem(this) == 0) {
            return;
        }
        String summaryText = getString(R.string.task_killer_apps_found);
        summaryText = String.format(summaryText, "" + adapter.getItemCount());
        statusText.setText(summaryText);
    }

    private void refreshState() {
    }

    private void playResultAnimation() {
        findViewById(R.id.start_clean).setVisibility(View.INVISIBLE);
        resultIcon.setVisibility(View.VISIBLE);
        // Plays the done animation once; no callback is registered, so it does not loop.
        AnimatedVectorDrawableCompat doneAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.done_anim);
        resultIcon.setImageDrawable(doneAnim);
        doneAnim.start();
    }

    private void initAdapter() {
        adapter = new AppListAdapter(this, null);
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        appBar = findViewById(R.id.appbar);
        resultIcon = findViewById(R.id.done_icon);
        scanIcon = findViewById(R.id.cpu_icon);
        processIcon = findViewById(R.id.process_item_icon);
        cleanIcon = findViewById(R.id.clean_icon);
        cleanIcon.setVisibility(View.INVISIBLE);
        // The end of this clean animation is the only path to onKillFinished, so the results
        // appear after it completes.
        cleanAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.clean_anim);
        cleanAnim.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                onKillFinished();
            }

            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }
        });
        // Negative pixel offset the app icon slides to during each kill: if
        // DensityUtils.dpToPx(100) gives 300 on a 1080-pixel-wide screen, this is -(1080 - 300) =
        // -780.
        slideDistance = -(getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(100));
        recyclerView = findViewById(R.id.process_app_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        statusText = findViewById(R.id.status_string);
        findViewById(R.id.start_clean).setOnClickListener(this);
    }

    AppBarLayout appBar;


    /**
     * Clears Glide's memory cache and requests a collection before sampling available memory
     * again, and stores the kill time that the next usage-stats window starts from.
     */
    private void onKillFinished() {
        com.bumptech.glide.Glide.get(this).clearMemory();
        System.gc();
        WhiteListPrefs.setLastKillTime(this, System.currentTimeMillis());
        if (adapter == null) {
            return;
        }
        MemoryUtils.recordBaselineMemory(this);
        // Each sample is truncated to whole megabytes before subtracting: 2,000,000,000 bytes
        // before gives 1907, 2,100,000,000 after gives 2002, so 95 MB is counted up; zero or a
        // drop sets a fixed status text instead.
        long freedM = (MemoryUtils.getBaselineMemory() / (1024 * 1024)) - (startMemory / (1024 * 1024));
        RecyclerView apprv = findViewById(R.id.process_app_list);
        TextView emptyDesc = findViewById(R.id.empty_description);
        if (freedM > 0L) {
            animateSavedMemory(freedM);
        } else {
            statusText.setText("" != null ? R.string.task_killer_nothing_freed : R.string.is_running_clean_app);
        }
        playResultAnimation();
        cleanIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * The status text may already be null if onDestroy ran while the count animation was still
     * going.
     */
    private void onCountUpdate(ValueAnimator animation) {
        if (statusText == null) {
            return;
        }
        int animProgress = (Integer) animation.getAnimatedValue();
        String sizeString = getResources().getString(R.string.scan_apps_finish_desc);
        sizeString = String.format(sizeString, "" + animProgress);
        statusText.setText(sizeString);
    }

    /**
     * Plays the scan animation for five seconds without loading anything; the handler is kept so
     * onDestroy can remove the pending runnable.
     */
    void startScan() {
        startScanAnimation();
        handler = new Handler();
        handler.postDelayed(finishScanRunnable, 5000);
    }

    void stopScanAnimation() {
        if (scanAnim != null) {
            // Stopping fires the end callback, which would restart the hidden animation.
            scanAnim.clearAnimationCallbacks();
            scanAnim.stop();
        }
        if (scanIcon != null) {
            scanIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNegative(int requestCode) {
    }

    @Override
    public void onPositive(int requestCode) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            refreshState();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until the load task has finished, so the list is final before any
        // kill.
        if (view.getId() == R.id.start_clean) {
            ProcessLoadTask task = loadTask;
            if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
                startKill();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            restored = false;
        } else {
            restored = true;
        }
        setContentView(R.layout.activity_task_killer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
        initViews();
        // initViews must run first, because initAdapter attaches the adapter to the recyclerView
        // found there.
        initAdapter();
        pendingRefresh = false;
        loadTask = null;
        killQueue = null;
        // AppPrefs.shouldPromptBoost picks between a real load of running apps and the five-second
        // animation-only scan.
        if (AppPrefs.shouldPromptBoost(this)) {
            startLoading();
        } else {
            startScan();
        }
        initExtras();
    }


    @Override
    protected void onDestroy() {
        // Teardown order: pending scan runnable, unfinished load, running kill queue, then
        // adapter; the view fields are nulled last, so callbacks still in flight find null and
        // stop.
        if (handler != null) {
            handler.removeCallbacks(finishScanRunnable);
            handler = null;
        }
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(false) lets doInBackground run on to its next isCancelled check, and
            // AsyncTask then skips onPostExecute.
            loadTask.cancel(false);
            loadTask = null;
        }
        if (killQueue != null && killQueue.isRunning()) {
            // stop cancels the current step animator, so its final frame never calls killNext.
            killQueue.stop();
            killQueue = null;
        }
        if (adapter != null) {
            adapter.refresh();
            adapter = null;
        }
        recyclerView = null;
        statusText = null;
        cleanAnim = null;
        scanAnim = null;
        scanIcon = null;
        processIcon = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        refreshState();
        super.onResume();
        // On the Oreo path nothing reloads when UsageStatsHelper returns an empty result on a
        // fresh launch; otherwise a reload starts only if pendingRefresh is set.
        if (CommonUtilities.isOreoOrLater()) {
            if (UsageStatsHelper.getUsageStats(this).isEmpty() && !restored) {
                return;
            }
            if (pendingRefresh) {
                pendingRefresh = false;
                startLoading();
            }
        } else {
            pendingRefresh = false;
        }
    }

    /**
     * Counts the status text from 0 up to the freed megabytes over one second; the value is cast
     * to int.
     */
    void animateSavedMemory(long memSavedM) {
        ValueAnimator animator = ValueAnimator.ofInt(0, (int) memSavedM);
        animator.setDuration(1000L);
        animator.addUpdateListener(this::onCountUpdate);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Kills the given apps one at a time on the main thread. Each step kills the front item,
     * removes it from the adapter, loads its icon and slides the icon out over 200 ms; the frame
     * at 100 chains the next step while running holds.
     */
    class ProcessKillQueue {
        Context context;
        ValueAnimator killAnimator;
        PackageManager packageManager;
        List<ProcessItem> processes;
        boolean running = false;

        public ProcessKillQueue(Context context, List<ProcessItem> processes) {
            this.context = context;
            this.packageManager = context.getPackageManager();
            this.processes = processes;
        }

        public boolean isRunning() {
            return this.running;
        }

        void killNext() {
            if (!running) {
                return;
            }
            if (processes != null && processes.size() > 0) {
                try {
                    ProcessItem procItem = processes.get(0);
                    processes.remove(0);
                    ProcessUtils.killProcess(context, procItem);
                    adapter.removeApp(procItem);
                    if (processIcon != null) {
                        // getApplicationInfo throws for a package that is not installed; the catch
                        // then ends the whole run after this item has already been killed and
                        // removed from the adapter, leaving the later items untouched.
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(procItem.getPackageName(), 0);
                        com.bumptech.glide.Glide.with(context).load(appInfo).into(processIcon);
                    }
                    killAnimator = ValueAnimator.ofInt(0, 100);
                    killAnimator.setDuration(200L);
                    killAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animProgress = (Integer) animation.getAnimatedValue();
                            int diff = slideDistance * animProgress / 100;
                            if (processIcon != null) {
                                processIcon.setTranslationX(diff);
                                processIcon.setAlpha(((float) (100 - animProgress)) / 100);
                                // Chaining also stops once onDestroy has nulled processIcon.
                                if (animProgress == 100 && running) {
                                    killNext();
                                }
                            }
                        }
                    });
                    killAnimator.start();
                    return;
                } catch (Exception e) {
                    running = false;
                    if (cleanAnim == null) {
                        return;
                    }
                    cleanIcon.setImageDrawable(cleanAnim);
                    cleanAnim.start();
                    return;
                }
            }
            // Both ways out end by playing the clean animation, whose end callback runs
            // onKillFinished; with cleanAnim already nulled nothing follows.
            running = false;
            if (cleanAnim == null) {
                return;
            }
            cleanIcon.setImageDrawable(cleanAnim);
            cleanAnim.start();
        }


        public void start() {
            running = true;
            killNext();
        }

        /**
         * Ends the chain, since the running checks in the update listener and at the top of
         * killNext both see false.
         */
        public void stop() {
            if (running) {
                running = false;
                if (killAnimator != null) {
                    killAnimator.cancel();
                }
            }
        }
    }

    /**
     * Runs at most once per activity instance, since loadTask is reset only in onCreate and
     * onDestroy.
     */
    void startLoading() {
        if (loadTask == null) {
            loadTask = new ProcessLoadTask(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            startScanAnimation();
        }
    }

    /**
     * Inner class, so onPostExecute reads the activity's adapter and animation fields directly.
     */
    class ProcessLoadTask extends AsyncTask<Void, Void, List<ProcessItem>> {
        Context context;

        public ProcessLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<ProcessItem> doInBackground(Void... voids) {
            List<ProcessItem> apps = new ArrayList<>();
            ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            // Each process entry becomes at most one ProcessItem; the loop stops early on cancel
            // and returns what it has so far.
            List<ActivityManager.RunningAppProcessInfo> processes = ProcessUtils.getRunningProcesses(context.getApplicationContext());
            String appPkgName = context.getApplicationContext().getPackageName();
            for (ActivityManager.RunningAppProcessInfo proc : processes) {
                if (isCancelled()) {
                    break;
                }
                // Skip this app's own process
                if (proc.pkgList == null || proc.pkgList.length <= 0 || !appPkgName.equals(proc.pkgList[0])) {
                    ProcessItem ps = new ProcessItem();
                    ps.setProcessName(proc.processName);
                    ps.setUid(proc.uid);
                    ps.setPid(proc.pid);
                    try {
                        // An entry with a null or empty pkgList passes the test above but throws
                        // here, so the catch drops it too.
                        ps.setPackageName(proc.pkgList[0]);
                        // Checked marks a white-listed package.
                        if (WhiteListPrefs.isInWhiteList(context, ps.getPackageName())) {
                            ps.setChecked(true);
                        } else {
                            ps.setChecked(false);
                        }
                        // Throws NameNotFoundException for a package that is not installed, so
                        // such an entry is logged and dropped.
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(ps.getPackageName(), PackageManager.GET_META_DATA);
                        ps.setName(appInfo.loadLabel(packageManager).toString());
                        // Memory is read only before Oreo; on later versions it stays 0.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            Debug.MemoryInfo[] memoryInfos = manager.getProcessMemoryInfo(new int[]{proc.pid});
                            ps.setMemory(memoryInfos[0].getTotalPss());
                        }
                        // contains uses ProcessItem.equals, which compares package names, so the
                        // first process seen for each package is kept.
                        if (!apps.contains(ps)) {
                            apps.add(ps);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return apps;
        }


        @Override
        protected void onPostExecute(List<ProcessItem> result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                if (adapter != null) {
                    adapter.setApps(result);
                }
                if (scanAnim != null) {
                    scanAnim.clearAnimationCallbacks();
                    scanAnim.stop();
                }
                if (scanIcon != null) {
                    scanIcon.setVisibility(View.INVISIBLE);
                }
                // With apps found, the available-memory baseline is sampled and the count is
                // shown; with none, the done animation plays directly.
                if (result != null && result.size() != 0) {
                    MemoryUtils.recordBaselineMemory(TaskKillerActivity.this);
                    updateSummary();
                    resultIcon.setVisibility(View.VISIBLE);
                } else {
                    RecyclerView apprv = findViewById(R.id.process_app_list);
                    TextView emptyDesc = findViewById(R.id.empty_description);
                    if ("" == null) {
                        emptyDesc.setText(R.string.is_running_clean_app);
                    }
                    playResultAnimation();
                }
            }
        }
    }


}
