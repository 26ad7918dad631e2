/*
 * Runs the app storage scan and then shows its results. The scan task is kept in a static field so
 * it outlives a recreated activity: onCreate either starts a fresh scan or reattaches to the
 * pending one, and the task calls back showProgress while working and showResults at the end.
 * state records the screen's phase, 0 while scanning and 1 once results are shown; in phase 1 the
 * result list is saved into the instance state and restored from it. Each resume after the scan
 * runs the adapter's filter to drop apps uninstalled in the meantime, and back or the toolbar's
 * navigation cancels the scan and closes the screen.
 */
package com.ralrobex.master.all.appsmgr;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import com.ralrobex.master.all.utils.ImageUtils;
import com.ralrobex.master.all.widget.RingProgressBar;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;

public class AppsMgrActivity extends AppCompatActivity implements View.OnClickListener {
    static final String EXTRA_ARG_NAME_DATA = "data";
    static final String EXTRA_ARG_NAME_STATE = "state";
    /**
     * Shared by every instance of this screen; null means no scan is pending, since showResults
     * and cancelAndFinish both reset it.
     */
    static AppscanTask scanTask = null;
    AppListAdapter adapter;
    CollapsingToolbarLayout collapsingToolbar;
    AnimatedVectorDrawableCompat scanAnimation;
    AppCompatImageView iconView;
    RingProgressBar progressBar;
    TextView summaryView;
    /**
     * 0 while scanning, 1 after showResults; written into the saved state and read back in
     * onCreate.
     */
    int state;

    /**
     * Only a running task is cancelled, and without interrupting its thread; the static is cleared
     * either way, so the next launch starts a new scan instead of reattaching.
     */
    private void cancelAndFinish() {
        if (scanTask != null) {
            if (scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                scanTask.cancel(false);
            }
            scanTask = null;
        }
        finish();
    }

    private List<AppscanTask.AppInfo> restoreAppList(Bundle savedInstanceState) {
        // Called only when the saved phase is 1, the case in which onSaveInstanceState wrote this
        // list.
        return savedInstanceState.getParcelableArrayList(EXTRA_ARG_NAME_DATA);
    }

    private void saveAppList(Bundle outState, List<AppscanTask.AppInfo> apps) {
        // The cast needs the adapter's list to be an ArrayList, which holds for every list that
        // reaches the adapter here: the empty list from onCreate, the scan's toList result, the
        // filter's copy and a list read back from a bundle.
        outState.putParcelableArrayList(EXTRA_ARG_NAME_DATA, (ArrayList<AppscanTask.AppInfo>) apps);
    }

    public long getTotalSize() {
        // Sums each app's code, data and cache bytes; apps of 10, 20 and 5 MB give 35 MB for the
        // summary line.
        long total = 0;
        for (AppscanTask.AppInfo info : this.adapter.getApps()) {
            total += info.getTotalBytes();
        }
        return total;
    }

    private void onNavigationClick(View v) {
        cancelAndFinish();
    }

    private void startIconAnimation() {
        // The callback restarts the drawable each time it ends, which makes the animation loop
        // until showResults removes it. The restart is posted to the icon view, so it runs after
        // the end callback has returned rather than inside it.
        this.scanAnimation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            private void restart() {
                AppsMgrActivity.this.scanAnimation.start();
            }

            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                // Loop the scan animation while the activity still holds it
                if (AppsMgrActivity.this.scanAnimation != null && AppsMgrActivity.this.iconView != null) {
                    AppsMgrActivity.this.iconView.post(new Runnable() {
                        public void run() {
                            restart();
                        }
                    });
                }
            }

            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }
        });
        this.iconView.setImageDrawable(this.scanAnimation);
        this.scanAnimation.start();
    }

    public void onClick(View view) {
        view.getId();
    }

    protected void onCreate(Bundle savedInstanceState) {
        int initialState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_mgr_activity);
        this.summaryView = findViewById(R.id.file_summary);
        this.collapsingToolbar = findViewById(R.id.collapsing);
        this.progressBar = findViewById(R.id.circle_progress);
        AppBarLayout appBar = findViewById(R.id.appbar);
        this.iconView = findViewById(R.id.clean_image_view);
        this.scanAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);
        RecyclerView appRv = findViewById(R.id.recycler_view);
        this.adapter = new AppListAdapter(new ArrayList<>(), this);
        appRv.setLayoutManager(new LinearLayoutManager(this));
        appRv.setAdapter(this.adapter);
        appRv.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        appRv.addItemDecoration(divider);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(view -> onNavigationClick(view));
        // On a fresh launch, a scan left from an earlier instance is stopped first, including its
        // native work. Only then does the new one start, so only one task reports to this screen.
        // A screen recreated mid-scan whose task is gone (the process died) scans again too.
        if (savedInstanceState == null || (scanTask == null && savedInstanceState.getInt(EXTRA_ARG_NAME_STATE) == 0)) {
            if (scanTask != null) {
                NativeFileUtil.stopRunning();
                scanTask.cancel(true);
            }
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable e) {
            }
            startIconAnimation();
            scanTask = new AppscanTask(this);
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            this.state = 0;
        } else {
            // Reached when the screen is recreated from saved state and either the static task
            // still exists or the saved phase is not 0.
            initialState = savedInstanceState.getInt(EXTRA_ARG_NAME_STATE);
            // A scan survived the configuration change: reattach to it
            if (scanTask != null) {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable e) {
                }
                scanTask.attachActivity(this);
                // The animation is restarted only if the screen was still in the scanning phase
                // when it was saved.
                if (initialState == 0) {
                    startIconAnimation();
                }
            }
            if (initialState == 1) {
                // Results are rebuilt from the saved list; showResults also sets state back to 1,
                // so a further save keeps the list.
                showResults(restoreAppList(savedInstanceState));
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_menu, menu);
        return true;
    }

    /**
     * Cancelling the filter keeps its result from being applied to the adapter of a destroyed
     * screen.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.adapter.cancelFilter();
    }

    /**
     * Back cancels the scan and finishes; any other key returns false, reporting it as not
     * handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        cancelAndFinish();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                return true;
            case R.id.action_deselect_all:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        // The filter runs only once no scan is pending, so it acts on shown results and not on the
        // empty list present during a scan.
        if (scanTask == null) {
            this.adapter.startFilter();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_ARG_NAME_STATE, this.state);
        // The list is saved only in the results phase; during a scan the static task still holds
        // the work.
        if (this.state == 1) {
            saveAppList(outState, this.adapter.getApps());
        }
    }

    /**
     * Called from the scan task's onProgressUpdate on the main thread; the percent goes straight
     * to the ring bar.
     */
    public void showProgress(String appName, int percent) {
        this.progressBar.setProgress(percent);
        this.summaryView.setText(getResources().getString(R.string.apps_mgr_scanning, appName));
    }

    public void showResults(List<AppscanTask.AppInfo> data) {
        // Clearing the static first makes onResume start the filter and makes a recreated screen
        // treat the scan as finished.
        scanTask = null;
        // Stopping fires the end callback, which would restart the hidden animation.
        this.scanAnimation.clearAnimationCallbacks();
        this.scanAnimation.stop();
        this.progressBar.setVisibility(View.GONE);
        this.iconView.setVisibility(View.INVISIBLE);
        this.state = 1;
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable e) {
        }
        findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
        // setApps sorts the given list in place by total size before the rows refresh, and the
        // summary total is then read back from that same list.
        this.adapter.setApps(data);
        this.summaryView.setText(getResources().getString(R.string.apps_mgr_total_size, ImageUtils.formatSize(getTotalSize())));
        this.collapsingToolbar.setTitle(getResources().getString(R.string.apps_mgr_result_title));
    }
}
