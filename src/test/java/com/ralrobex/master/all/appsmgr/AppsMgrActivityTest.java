/*
 * Tests the apps manager against faked services. A primary volume and a card volume are registered
 * with the shadow StorageManager, packages are installed with storage stats on each volume, and
 * usage-stats buckets set each package's last use. AppsMgrActivity keeps its scan in the static
 * scanTask. The tests either wait on that task, or hold it with an overridden AsyncTask executor
 * and run it when they choose, and then idle the main looper so its results reach the list. Each
 * row reads as label(size) | last use, sorted by size with the largest first, and the summary
 * shows the total. Another test checks the progress text while the scan runs.
 */
package com.ralrobex.master.all.appsmgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.usage.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.*;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.MainActivity;
import com.ralrobex.master.all.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

/** Apps manager: sizes over the storage volumes, last use, details, filter, close. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AppsMgrActivityTest {
    /**
     * These are byte and millisecond units, with MB = 1 << 20.
     */
    static final long MB = 1 << 20, HOUR = 3600_000, DAY = 24 * HOUR;
    /**
     * This is a random file-system UUID for the card volume, and the same value is used for its
     * storage stats.
     */
    static final UUID CARD = UUID.randomUUID();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The clock is read once per test, so every usage bucket is measured against the same moment.
     */
    long now = System.currentTimeMillis();

    @Before
    public void twoVolumes() {
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // A null UUID marks the primary volume, and the card volume carries CARD's UUID. Both are
        // mounted at the external storage directory.
        for (String uuid : new String[]{null, CARD.toString()}) {
            shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("v" + uuid, Environment.getExternalStorageDirectory(), "",
                    Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(uuid == null).setFsUuid(uuid).build());
        }
    }

    /** Installs pkg with code, data and cache bytes on the primary volume and data bytes on the card. */
    void app(String pkg, String label, long code, long data, long cache, long cardData) {
        // Each package gets one set of stats under the default UUID for the primary volume and one
        // under CARD for the card.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ShadowStorageStatsManager ssm = shadowOf((StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE));
        StorageStats s = new StorageStats();
        s.codeBytes = code;
        s.dataBytes = data;
        s.cacheBytes = cache;
        ssm.addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), s);
        s = new StorageStats();
        s.dataBytes = cardData;
        ssm.addStorageStats(CARD, pkg, Process.myUserHandle(), s);
    }

    /** A usage-stats bucket ending at a last use ago ms before now. */
    void used(String pkg, long ago) {
        // Each bucket spans the hour that ends ago ms before now, and its last use is that end.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - ago - HOUR).setLastTimeStamp(now - ago).setLastTimeUsed(now - ago).build());
    }

    void threeApps() {
        // Big totals 50 + 10 + 5 + 100 = 165 MB, Mid 20 MB and Small 1 MB, which makes 186 MB. Big
        // was last used 3 days and 1 hour ago, Small 1 hour ago, and Mid never.
        app("com.example.big", "Big", 50 * MB, 10 * MB, 5 * MB, 100 * MB);
        app("com.example.small", "Small", MB, 0, 0, 0);
        app("com.example.mid", "Mid", 20 * MB, 0, 0, 0);
        used("com.example.big", 3 * DAY + HOUR);
        used("com.example.small", HOUR);
    }

    AppsMgrActivity scanned(ActivityController<AppsMgrActivity> c) throws Exception {
        AppsMgrActivity a = c.setup().get();
        // A scan may not exist. If one does, the test waits up to 10 s for its background part,
        // then idles the looper so its results are applied.
        if (AppsMgrActivity.scanTask != null) {
            AppsMgrActivity.scanTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** "label(size) | last use" for each row, in order. */
    List<String> rows(Activity a) {
        // Only rows that are bound and laid out are read.
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(((TextView) rv.getChildAt(i).findViewById(R.id.item_text_1)).getText() + " | "
                    + ((TextView) rv.getChildAt(i).findViewById(R.id.item_text_2)).getText());
        }
        return rows;
    }

    String summary(Activity a) {
        return ((TextView) a.findViewById(R.id.file_summary)).getText().toString();
    }

    @Test
    public void homeToolScansSizesAndLastUseSortedBySize() throws Exception {
        threeApps();
        // A bucket for the app's own package lets the home screen's usage-access check pass. This
        // package does not show up as a row.
        used(app.getPackageName(), 0);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView tools = home.findViewById(R.id.tool_view);
        // The Apps tile is found by its title, so the test does not depend on its position in the
        // grid.
        for (int i = 0; i < tools.getChildCount(); i++) {
            if (app.getString(R.string.apps_mgr).equals(((TextView) tools.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                tools.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AppsMgrActivity.class.getName(), intent.getComponent().getClassName());

        // The scan runs when the test says, so its progress messages can be read one by one.
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask execution is stored in held instead of running. held.get(0) then runs the
        // scan's background part on the test thread, and its progress is posted to the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppsMgrActivity a = Robolectric.buildActivity(AppsMgrActivity.class, intent).setup().get();
        held.get(0).run();
        String scanning = app.getString(R.string.apps_mgr_scanning, "");
        // Main-looper tasks run one at a time, up to 50, until the summary first shows the
        // scanning text.
        for (int i = 0; i < 50 && !summary(a).startsWith(scanning); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // At that point the summary names exactly one of the three apps being scanned.
        assertTrue(summary(a), summary(a).matches(scanning + "(Big|Small|Mid)"));
        shadowOf(Looper.getMainLooper()).idle();

        // Three days and one hour rounds to 3 days, and the bucket from an hour ago counts as
        // today.
        assertEquals(List.of("Big(165.00MB) | " + app.getString(R.string.apps_mgr_last_used_days, 3),
                "Mid(20.00MB) | " + app.getString(R.string.apps_mgr_never_used),
                "Small(1.00MB) | " + app.getString(R.string.apps_mgr_used_today)), rows(a));
        assertEquals(app.getString(R.string.apps_mgr_total_size, "186.00MB"), summary(a));
    }

    @Test
    public void detailButtonOpensThatAppsDetailsSettings() throws Exception {
        threeApps();
        // Row 1 in size order is Mid, so its details button targets com.example.mid.
        AppsMgrActivity a = scanned(Robolectric.buildActivity(AppsMgrActivity.class));
        ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildAt(1).findViewById(R.id.detail_button).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.mid", details.getDataString());
    }

    @Test
    public void uninstalledAppsDropOutWhenBackOnTheScreen() throws Exception {
        threeApps();
        ActivityController<AppsMgrActivity> c = Robolectric.buildActivity(AppsMgrActivity.class);
        AppsMgrActivity a = scanned(c);
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        ImageView icon = rv.getChildAt(0).findViewById(R.id.thumbnail);
        // Icons load asynchronously, so the test polls for up to 10 s until row 0 stops showing
        // the placeholder.
        for (long end = System.currentTimeMillis() + 10_000; placeholder(icon) && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(placeholder(icon));
        // Removing Mid makes the next resume's filter drop it.
        shadowOf(app.getPackageManager()).deletePackage("com.example.mid");
        // Big's row, rebound to the removed app, shows the placeholder, not Big's icon.
        a.adapter.onBindViewHolder(rv.getChildViewHolder(rv.getChildAt(0)), 1);
        assertTrue(placeholder(icon));
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Resuming queues the filter task, which is held and then run here.
        c.pause().resume();
        held.get(0).run();
        // The filter works on a copy: the shown list changes only when its result is applied.
        assertEquals(3, a.adapter.getItemCount());
        // The filtered result is applied from the main looper, so the test polls for up to 10 s
        // until the list shrinks.
        for (long end = System.currentTimeMillis() + 10_000; rows(a).size() == 3 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, rows(a).size());
        assertFalse(rows(a).toString().contains("Mid"));
    }

    boolean placeholder(ImageView icon) {
        // A drawable counts as the placeholder when it was created from
        // R.drawable.app_icon_placeholder.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.app_icon_placeholder;
    }

    /** Recreated mid-scan after its process died: it scans again, and the hidden icon stops once the results show. */
    @Test
    public void recreatedMidScanWithNoTaskScansAgainThenItsIconStops() throws Exception {
        threeApps();
        // Clearing the static task mimics a new process that has no running scan.
        AppsMgrActivity.scanTask = null;
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Bundle saved = new Bundle();
        // Saved state 0 is the scanning state, so the recreated activity must start a new scan
        // itself.
        saved.putInt(AppsMgrActivity.EXTRA_ARG_NAME_STATE, 0);
        AppsMgrActivity a = Robolectric.buildActivity(AppsMgrActivity.class).setup(saved).get();
        assertNotNull(AppsMgrActivity.scanTask);
        // The icon view is drawn once before any result arrives, as a frame would draw it.
        a.iconView.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        held.get(0).run();
        // Looper tasks run one at a time, up to 100, until the results move state away from 0.
        for (int i = 0; i < 100 && a.state == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(3, a.adapter.getItemCount());
        // After the results show, the scan animation stays stopped for the next ten looper tasks.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertFalse(a.scanAnimation.isRunning());
        }
    }

    @Test
    public void upOrBackStopsTheScanAndCloses_menuShows() throws Exception {
        threeApps();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppsMgrActivity a = Robolectric.buildActivity(AppsMgrActivity.class).setup().get();
        // The menu lives on the appcompat action bar inside the decor view, which is found by its
        // appcompat id.
        Toolbar bar = a.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        assertNotNull(bar.getMenu().findItem(R.id.action_select_all));
        assertNotNull(bar.getMenu().findItem(R.id.action_deselect_all));

        // Child 0 of the layout's toolbar is its up button.
        AppscanTask scan = AppsMgrActivity.scanTask;
        ((Toolbar) a.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // Up both finishes the activity and cancels the scan. The static field is cleared so that
        // a new screen does not reuse the cancelled scan.
        assertTrue(a.isFinishing() && scan.isCancelled());
        assertNull(AppsMgrActivity.scanTask);

        AppsMgrActivity b = Robolectric.buildActivity(AppsMgrActivity.class).setup().get();
        scan = AppsMgrActivity.scanTask;
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing() && scan.isCancelled());
        // The held scans still run after being cancelled, but neither finishing screen receives
        // any rows.
        for (Runnable r : held) {
            r.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(a).size() + rows(b).size());
    }

    @Test
    public void sizesSumOverVolumesAndLastUseIsTheLatestWithinAYear() throws Exception {
        // Cache is 10 + 100 = 110 MB, Card is 1 + 59 = 60 MB across both volumes, and Code is 50
        // MB.
        app("com.example.cache", "Cache", 10 * MB, 0, 100 * MB, 0);
        app("com.example.code", "Code", 50 * MB, 0, 0, 0);
        app("com.example.card", "Card", 0, MB, 0, 59 * MB);
        // Of Cache's two buckets, the later one (40 days ago) sets its last use.
        used("com.example.cache", 200 * DAY);
        used("com.example.cache", 40 * DAY);
        // A use 400 days ago is more than a year back, so Code shows as never used.
        used("com.example.code", 400 * DAY);
        AppsMgrActivity a = scanned(Robolectric.buildActivity(AppsMgrActivity.class));
        assertEquals(List.of("Cache(110.00MB) | " + app.getString(R.string.apps_mgr_last_used_days, 40),
                "Card(60.00MB) | " + app.getString(R.string.apps_mgr_never_used),
                "Code(50.00MB) | " + app.getString(R.string.apps_mgr_never_used)), rows(a));
    }
}
