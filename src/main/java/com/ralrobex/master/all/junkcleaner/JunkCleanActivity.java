/*
 * Scans storage for junk through the CacheScanner singleton, lists what it finds with
 * JunkCleanAdapter, and deletes the selected items on a background CleanTask. Scan progress
 * arrives through the listener callbacks in two halves. onAppScanned fills 0-50% of the bar and
 * onPathScanned fills 50-100%. After that, onScanFinished shows the results. During a clean,
 * CleanTask works through four phases in a fixed order. Each report goes to onCleanProgress, which
 * moves the adapter from phase to phase until showCleaningDone. The int state, the static
 * cleanTask and the scanner listener, registered in onResume and removed in onPause, together
 * carry the screen across pauses and recreation.
 */
package com.ralrobex.master.all.junkcleaner;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.utils.ImageUtils;
import com.ralrobex.master.all.widget.RingProgressBar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;
import java.util.List;

/**
 * The activity stays registered as the scanner's listener only while it is resumed, so
 * updateButtons in onResume redraws from whatever the scanner reports at that point.
 */
public class JunkCleanActivity extends AppCompatActivity implements View.OnClickListener, CacheScanner.ScanListener {
    RingProgressBar progressBar;
    AppCompatImageView animationView;

    TextView statusText;

    CollapsingToolbarLayout collapsingToolbar;

    AppBarLayout appBar;

    JunkCleanAdapter adapter;

    FrameLayout resultPanel;

    /**
     * The looping scan animation. It stays null until startIconAnimation runs, and onScanFinished
     * checks for null before stopping it.
     */
    AnimatedVectorDrawableCompat animationDrawable;

    /**
     * Holds one of the STATE_ constants. It is saved in onSaveInstanceState and read back in
     * onCreate to choose which view to rebuild.
     */
    private int state;

    final static int STATE_INIT	= 0;
    final static int STATE_SCANNED = 1;
    final static int STATE_CLEANING = 2;
    final static int STATE_CLEANING_DONE = 3;
    /**
     * STATE_LOADING_DATA is only ever produced by onSaveInstanceState from STATE_CLEANING, and
     * onCreate treats it like STATE_SCANNED.
     */
    final static int STATE_LOADING_DATA = 4;
    /**
     * Bytes freed so far, copied from each progress report. It is saved and restored across
     * recreation and shown in the done message.
     */
    long cleanedSize;
    /**
     * Static, so one task reference is shared by every instance of this activity. onCreate clears
     * it on a fresh start; an instance recreated from saved state takes the running task over.
     */
    static CleanTask cleanTask;

    /**
     * Picks one of several start paths. On a fresh start, the done view shows at once when
     * AppPrefs.isAlwaysAllowed returns false; otherwise a scan begins. A restored instance redraws
     * the results or the done view, unless a scan is still running, in which case only the
     * animation restarts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null){
            cleanTask = null;
        }else if(cleanTask != null){
            // Without this, onProgressUpdate would keep delivering to the old instance, whose
            // views are gone.
            cleanTask.activity = this;
        }
        // Any failure while adding the keep-screen-on flag is ignored. onScanFinished clears the
        // flag in the same guarded way.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch(Throwable e){
        }

        setContentView(R.layout.activity_junk_clean);
        appBar = findViewById(R.id.appbar);
        resultPanel = findViewById(R.id.result_panel);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's up arrow and the cancel button both go through handleBack, just like the
        // Back key.
        toolbar.setNavigationOnClickListener(view -> onNavigateClick(view));
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_clean).setOnClickListener(this);
        progressBar = findViewById(R.id.progress);
        statusText = findViewById(R.id.status_text);


        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        RecyclerView recyclerView = findViewById(R.id.result_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ImageUtils.addThickDivider(this, recyclerView);
        // A new adapter is made on every onCreate. Its rows are filled by the rebuild() calls in
        // updateButtons and onScanFinished.
        recyclerView.setAdapter(adapter = new JunkCleanAdapter());

        // Both are reset here so that onScanFinished skips stopping an animation that was never
        // created.
        animationView = null;
        animationDrawable = null;
        cleanedSize = 0;
        if(savedInstanceState == null){
            state = STATE_INIT;
            if (!AppPrefs.isAlwaysAllowed(this)) {
                showCleaningDone(true);
            } else {
                // The clean time is recorded when the scan starts, not when cleaning ends.
                AppPrefs.setLastJunkCleanTime(this, System.currentTimeMillis());
                CacheScanner.create(this).startScan();
                startIconAnimation();
            }
        } else {
            // Restored state picks the view only when no scan is running. STATE_SCANNED and
            // STATE_LOADING_DATA redraw the results, and STATE_CLEANING_DONE redraws the done view
            // using the restored cleanedSize.
            state = savedInstanceState.getInt("state", STATE_INIT);
            cleanedSize = savedInstanceState.getLong("cleaned_size", 0);
            if(!CacheScanner.create(this).isScanning()) {
                if (state == STATE_SCANNED || state == STATE_LOADING_DATA) {
                    onScanFinished();
                } else if (state == STATE_CLEANING_DONE) {
                    showCleaningDone(false);
                }
            } else {
                startIconAnimation();
            }
        }
        setupFooter();
        setupHeader();
    }

    private void setupFooter() {
    }

    private void setupHeader() {
    }

    /**
     * Back is consumed here and passed to handleBack, which chooses between stopping a scan and
     * finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
        }

        return false;

    }

    /**
     * Back works in two steps. While a scan runs, it only stops the scan and the screen stays
     * open. Otherwise it cancels any running clean and finishes.
     */
    void handleBack(){
        CacheScanner cacheScanner = CacheScanner.getInstance();
        if(cacheScanner != null && cacheScanner.isScanning()){
            CacheScanner.getInstance().stopScan();
        }else{
            if(cleanTask != null){
                // cancel(false) does not interrupt the worker thread; CleanTask stops before its
                // next item. Once cancelled, AsyncTask stops delivering progress to onProgressUpdate.
                cleanTask.cancel(false);
                cleanTask = null;
            }
            finish();
        }
    }

    private void onNavigateClick(View v) {
        handleBack();
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_clean:
                startClean();
                break;

            case R.id.btn_cancel:
                handleBack();
                break;
        }
    }



    /**
     * Scan callbacks that arrive while the activity is paused are not seen here. onResume
     * reattaches the listener and updateButtons catches up from the scanner's current state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CacheScanner cacheScanner = CacheScanner.getInstance();
        if(cacheScanner != null){
            cacheScanner.removeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateButtons();
        CacheScanner cacheScanner = CacheScanner.getInstance();
        if(cacheScanner != null){
            cacheScanner.addListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A clean in progress is saved as STATE_LOADING_DATA. The restored screen shows the scan
     * results, and the task, handed to it in onCreate, reports on to its done view. This also
     * changes the live state field.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(state == STATE_CLEANING){
            state = STATE_LOADING_DATA;
        }
        outState.putInt("state", state);
        outState.putLong("cleaned_size", cleanedSize);
    }

    @Override
    public void onAppsScanned() {
        // Marks the midpoint where the first half of the bar ends and path scanning takes over.
        collapsingToolbar.setTitle(getText(R.string.scanning_apps) + "(50%)");
        statusText.setText(R.string.collecting_context_info);
        progressBar.setProgress(50);
    }


    /**
     * Time of the last path update, used by the throttle in onPathScanned. It starts at 0, so the
     * first report always shows.
     */
    long lastProgressTime = 0;

    @Override
    public void onAppScanned(CacheScanner.EntryProgress progress) {
        if (progress.entry != null) {
            statusText.setText("");
            // Entry progress of 0-100 is halved onto the first half of the bar, e.g. 60 becomes
            // 60*50/100 = 30.
            int p = progress.progress * 50 / 100;
            collapsingToolbar.setTitle(getText(R.string.scanning_junks) + ":" + progress.entry.name);
            progressBar.setProgress(p);
        } else {
            // A report without an entry only updates the status text, and only when a current path
            // is present.
            String path = progress.currentPath;
            if(path != null) {
                statusText.setText(path);
            }
        }
    }

    @Override
    public void onPathScanned(CacheScanner.PathProgress progress) {
        long curTime = System.currentTimeMillis();
        // throttle UI updates to at most one every 100 ms
        if(curTime - lastProgressTime > 100) {
            // Maps path progress onto the second half of the bar, e.g. 40 gives 40*50/100+50 = 70.
            int p = progress.progress * 50 / 100 + 50;
            lastProgressTime = curTime;
            statusText.setText(progress.path);
            collapsingToolbar.setTitle(getText(R.string.scanning_apps) + "(" + p + "%)");
            progressBar.setProgress(p);
        }
    }

    @Override
    public void onScanCancelled() {
        // Skipped once the activity is finishing or destroyed. Otherwise the partial results are
        // shown the same way as a finished scan.
        if (!isFinishing() && !isDestroyed()) {
            updateButtons();
            state = STATE_SCANNED;
            onScanFinished();
        }
    }


    /**
     * Each call creates a new drawable and a new callback. The restart is posted to the view's
     * queue, so it runs after the end callback has returned rather than inside it.
     */
    void startIconAnimation(){
        animationView = findViewById(R.id.clean_image_view);

        animationDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_cleaning);
        animationDrawable.start();
        // restart the animation each time it ends so it loops
        animationDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                animationView.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.start();
                    }
                });
            }
        });

        animationView.setImageDrawable(animationDrawable);
    }


    @Override
    public void onScanFinished() {
        state = STATE_SCANNED;
        resultPanel.setVisibility(View.INVISIBLE);

        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch(Throwable e){
        }

        // The rebuild has to come before hasData and getTotalSize below so that both reflect the
        // finished scan.
        adapter.rebuild();
        adapter.notifyDataSetChanged();


        progressBar.setVisibility(View.INVISIBLE);

        AppCompatImageView iconView = findViewById(R.id.icon);
        if(animationDrawable != null) {
            animationDrawable.stop();
        }
        if(animationView != null) {
            animationView.setVisibility(View.INVISIBLE);
        }

        iconView.setVisibility(View.VISIBLE);
        TextView actionBtn = findViewById(R.id.btn_cancel);
        collapsingToolbar.setTitle(getResources().getString(R.string.junk_cleaner));
        // With no data, btn_cancel is relabelled as finish. It still calls handleBack, which
        // finishes because no scan is running.
        if (!adapter.hasData()) {
            findViewById(R.id.result_list).setVisibility(View.INVISIBLE);
            iconView.setImageResource(R.drawable.ic_cleaned);
            statusText.setText(getResources().getString(R.string.nothing_junk));
            actionBtn.setText(R.string.btn_finish);
            RecyclerView recyclerView = findViewById(R.id.result_list);
            findViewById(R.id.cd);
        }else{
            findViewById(R.id.result_list).setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.ic_clean);
            statusText.setText(getResources().getString(R.string.junks_can_be_cleanned, ImageUtils.formatSize(adapter.getTotalSize())));
        }

        // Because cleanTask is null and state is STATE_SCANNED, updateButtons shows btn_clean only
        // when the adapter has data.
        updateButtons();
    }

    /**
     * noJunk is true only on the fresh-start path in onCreate, and it shows the already-cleaned
     * text instead of a size. The CLEANING_DONE state makes later updateButtons calls hide both
     * buttons and leave the adapter alone.
     */
    private void showCleaningDone(boolean noJunk) {
        state = STATE_CLEANING_DONE;
        adapter.setCleaningState(JunkCleanAdapter.CleaningState.CLEANING_DONE);
        // Clearing the static task here means a later Back just finishes without cancelling
        // anything.
        cleanTask = null;

        // always report a non-zero cleaned size
        if(cleanedSize == 0){
            cleanedSize = 4;
        }
        findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
        if(noJunk){
            statusText.setText(R.string.already_cleaned);
        }else{
            statusText.setText(getResources().getString(R.string.clean_junks_msg, ImageUtils.formatSize(cleanedSize)));
        }


        RecyclerView recyclerView = findViewById(R.id.result_list);
        findViewById(R.id.cd);

        AppCompatImageView iconView = findViewById(R.id.icon);
        // A new done animation is created and started on each call, including after recreation.
        AnimatedVectorDrawableCompat doneAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_cleaned_anim);
        iconView.setImageDrawable(doneAnim);
        doneAnim.start();
        collapsingToolbar.setTitle(getResources().getString(R.string.junk_cleaner_done));
    }

    /**
     * Three outcomes. While scanning, only the progress bar and cancel button show. When idle with
     * no clean task, no finished clean and data found, only the clean button shows. Otherwise both
     * buttons are hidden. Whenever neither a scan nor a clean is running and no clean has finished,
     * the adapter is rebuilt.
     */
    void updateButtons(){
        if(CacheScanner.create(this).isScanning()){
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
        }else{
            if(cleanTask == null && state != STATE_CLEANING_DONE) {
                adapter.rebuild();
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.INVISIBLE);
                if (adapter.hasData()) {
                    findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
                    findViewById(R.id.btn_clean).setVisibility(View.VISIBLE);
                    // Returning here skips the line at the end that would hide btn_clean again.
                    return;
                }
            }
            findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
    }



    /**
     * updateButtons runs last, after cleanTask is set. It therefore hides both buttons and does
     * not rebuild the adapter in the middle of a clean.
     */
    void startClean(){
        state = STATE_CLEANING;
        // The app bar is expanded so that the status text and title updates from onCleanProgress
        // are in view.
        appBar.setExpanded(true);
        findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
        if(cleanTask != null) {
            // Starting again cancels the earlier task with interruption. Its sleeps catch and
            // ignore the interrupt, and it stops at its next isCancelled check.
            cleanTask.cancel(true);
        }
        // Each list is the adapter's selection for one phase, in the same order that
        // doInBackground processes them.
        cleanTask = new CleanTask(this, adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE),
                adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER),
                adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE),
                adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APKS),
                adapter.isAllAppCacheSelected());
        // The task runs on the shared thread pool rather than AsyncTask's default serial executor,
        // so it does not queue behind other serial tasks.
        cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The adapter enters the first phase before any progress arrives.
        adapter.setCleaningState(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE);
        updateButtons();
    }



    /**
     * Each report sets the progress of its phase's row. A report of exactly 100 moves the adapter
     * to the next phase, and 100 for CLEANING_APKS ends in the done view. Item reports are capped
     * at 99, so only the closing report of a phase reaches 100.
     */
    void onCleanProgress(CleanTask.ProgressInfo progressInfo){
        // bytesCleaned is the task's running total across all phases, so it replaces the old value
        // instead of adding to it.
        cleanedSize = progressInfo.bytesCleaned;
        statusText.setText(getResources().getString(R.string.clean_junks_msg, ImageUtils.formatSize(cleanedSize)));
        collapsingToolbar.setTitle(getResources().getString(R.string.clean_junks));
        switch (progressInfo.step){
            case CLEANING_APP_CACHE:
                adapter.setProgress(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE, progressInfo.progress);
                if(progressInfo.progress == 100){
                    adapter.setCleaningState(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER);
                }
                break;
            case CLEANING_JUNK_FOLDER:
                adapter.setProgress(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER, progressInfo.progress);
                if(progressInfo.progress == 100){
                    adapter.setCleaningState(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE);
                }
               break;
            case CLEANING_JUNK_FILE:
                adapter.setProgress(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE, progressInfo.progress);
                if(progressInfo.progress == 100){
                    adapter.setCleaningState(JunkCleanAdapter.CleaningState.CLEANING_APKS);
                }
                break;

            case CLEANING_APKS:
                adapter.setProgress(JunkCleanAdapter.CleaningState.CLEANING_APKS, progressInfo.progress);
                if(progressInfo.progress == 100) {
                    showCleaningDone(false);
                }
                break;

            default:
                break;
        }

        // Every row is refreshed after each report, including on a phase switch.
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes four path lists in a fixed order on a worker thread and keeps a running byte total.
     * The activity field is reassigned by onCreate after recreation and read on the main thread in
     * onProgressUpdate.
     */
    static class CleanTask extends AsyncTask<Void, CleanTask.ProgressInfo, Void>{

        List<String> appCachePaths;
        List<String> junkFolderPaths;
        List<String> junkFilePaths;
        List<String> apkPaths;
        /**
         * Per-phase done counts. They are never reset, so later phases add them together to
         * compute the overall percent.
         */
        int appCacheDone = 0;
        int junkFolderDone = 0;
        int junkFileDone = 0;
        int apkDone = 0;
        /**
         * Total number of items across the non-null lists, at least 1. It is the denominator of
         * the overall percent cur.
         */
        int totalCount;
        /**
         * Running sum of bytes freed, sent with every ProgressInfo.
         */
        long totalSize;
        JunkCleanActivity activity;

        public CleanTask(JunkCleanActivity activity, List<String> appCachePaths, List<String> junkFolderPaths, List<String> junkFilePaths, List<String> apkPaths, boolean allAppCacheSelected){
            this.activity = activity;
            this.appCachePaths = appCachePaths;
            this.junkFolderPaths = junkFolderPaths;
            this.junkFilePaths = junkFilePaths;
            this.apkPaths = apkPaths;
            totalCount = 0;
            totalSize = 0;
            if(appCachePaths != null){
                totalCount += appCachePaths.size();
            }
            if(junkFolderPaths != null){
                totalCount += junkFolderPaths.size();
            }
            if(junkFilePaths != null){
                totalCount += junkFilePaths.size();
            }
            if(apkPaths != null){
                totalCount += apkPaths.size();
            }
            // avoid division by zero when nothing is selected
            if(totalCount == 0){
                totalCount = 1;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int p;
            int lastPublished = 0;
            // An empty phase still reports 100 so that the activity moves the adapter on, then
            // pauses 500 ms before the next phase.
            if(appCachePaths.size() == 0){
                publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE, 100, 0, totalSize));
                try {
                    Thread.sleep(500);
                }catch(Throwable e){
                }
            }else {
                lastPublished = 0;
                for (String path : appCachePaths) {
                    if (isCancelled()) {
                        return null;
                    }
                    // The value returned by cleanPackage is added as the bytes freed for that
                    // package.
                    totalSize += CacheScanner.create(activity).cleanPackage(path);
                    appCacheDone++;
                    // Phase percent, e.g. 3 of 4 items gives 75. It is capped at 99 so that only
                    // the closing report below carries 100 and triggers the phase switch.
                    p = appCacheDone * 100 / appCachePaths.size();
                    if (p >= 100) {
                        p = 99;
                    }

                    // Overall percent. A report goes out only when it rises, and the pause grows
                    // with the jump: with 20 items in total, the first one done gives cur 5 and a
                    // 50 ms pause.
                    int cur = appCacheDone * 100 / totalCount;
                    if (cur > lastPublished) {
                        publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE, p, cur, totalSize));
                        try {
                            Thread.sleep((cur - lastPublished) * 10);
                        }catch(Throwable e){
                        }
                        lastPublished = cur;
                    }
                }
                // Closing report for this phase at 100, passing lastPublished as the overall
                // value.
                publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE, 100, lastPublished, totalSize));
            }
            if(junkFolderPaths.size() == 0){
                publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER, 100, lastPublished, totalSize));
                try {
                    Thread.sleep(500);
                }catch(Throwable e){
                }
            }else {
                // lastPublished restarts at 0 while cur stays cumulative. The first item of this
                // phase therefore always publishes, and its pause covers the whole percentage so
                // far: if the earlier phases ended at 50%, the first folder gives cur 51 and a
                // 510 ms pause.
                lastPublished = 0;
                for (String path : junkFolderPaths) {
                    if (isCancelled()) {
                        return null;
                    }
                    // A failure measuring or deleting one folder is ignored and adds no bytes, but
                    // the item still counts as done.
                    try{
                        long size = CacheScanner.create(activity).deleteAndMeasure(path);
                        totalSize += size;
                    }catch(Throwable e){
                    }

                    junkFolderDone++;
                    p = junkFolderDone * 100 / junkFolderPaths.size();
                    if (p >= 100) {
                        p = 99;
                    }

                    int cur = (appCacheDone + junkFolderDone) * 100 / totalCount;
                    if (cur > lastPublished) {
                        publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER, p, cur, totalSize));
                        try {
                            Thread.sleep((cur - lastPublished) * 10);
                        }catch(Throwable e){
                        }
                        lastPublished = cur;
                    }
                }
                publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER, 100, lastPublished, totalSize));
            }
            if(junkFilePaths.size() == 0){
                publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE, 100, lastPublished, totalSize));
                try {
                    Thread.sleep(500);
                }catch(Throwable e){
                }
            }else {
                lastPublished = 0;
                for (String path : junkFilePaths) {
                    if (isCancelled()) {
                        return null;
                    }
                    File file = new File(path);
                    // The length is read before deleting and counts only if the delete succeeds;
                    // File.length() is 0 for a missing path.
                    long length = file.length();
                    if (new File(path).delete()) {
                        totalSize += length;
                    }
                    junkFileDone++;
                    // Phase percent for junk files, capped at 99 in the same way as the earlier
                    // phases.
                    p = junkFileDone * 100 / junkFilePaths.size();
                    if (p >= 100) {
                        p = 99;
                    }

                    int cur = (appCacheDone + junkFolderDone + junkFileDone) * 100 / totalCount;
                    if (cur > lastPublished) {
                        publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE, p, cur, totalSize));
                        try {
                            Thread.sleep((cur - lastPublished) * 10);
                        }catch(Throwable e){
                        }
                        lastPublished = cur;
                    }
                }
                publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE, 100, lastPublished, totalSize));
            }
            if(apkPaths.size() == 0){
                publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_APKS, 100, lastPublished, totalSize));
                try {
                    Thread.sleep(500);
                }catch(Throwable e){
                }
            }else {
                lastPublished = 0;
                for (String path : apkPaths) {
                    if (isCancelled()) {
                        return null;
                    }
                    File file = new File(path);
                    // Same measure-then-delete order as junk files: the length counts only if the
                    // delete succeeds.
                    long length = file.length();
                    if (file.delete()) {
                        totalSize += length;
                    }
                    apkDone++;
                    p = apkDone * 100 / apkPaths.size();
                    if (p >= 100) {
                        p = 99;
                    }

                    int cur = (appCacheDone + junkFolderDone + junkFileDone + apkDone) * 100 / totalCount;
                    if (cur > lastPublished) {
                        publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_APKS, p, cur, totalSize));
                        try {
                            Thread.sleep((cur - lastPublished) * 10);
                        }catch(Throwable e){
                        }
                        lastPublished = cur;
                    }
                }
                // This closing 100 for CLEANING_APKS is the report that makes the activity show
                // the done view.
                publishProgress(new ProgressInfo(JunkCleanAdapter.CleaningState.CLEANING_APKS, 100, lastPublished, totalSize));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(ProgressInfo... values) {
            super.onProgressUpdate(values);
            ProgressInfo progressInfo = values[0];
            JunkCleanActivity activity = this.activity;
            if(activity != null){
                activity.onCleanProgress(progressInfo);
            }
        }

        /**
         * Carries the phase, that phase's percent from 0 to 100, and the running byte total to
         * onCleanProgress.
         */
        static class ProgressInfo{
            public long bytesCleaned;
            public JunkCleanAdapter.CleaningState step;
            public int progress;

            public ProgressInfo(JunkCleanAdapter.CleaningState step, int progress, int globalProgress, long bytesCleaned){
                this.step = step;
                this.progress = progress;
                this.bytesCleaned = bytesCleaned;
            }
        }
    }
}
