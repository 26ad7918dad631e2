/*
 * Exercises TaskKillerActivity under Robolectric with a tall screen so every row is laid out, and
 * with a shadow ActivityManager that adds available memory on each kill. Packages and usage-stats
 * buckets are installed by the test. Each test starts with 1 GB available of 4 GB. open() starts
 * the screen, waits on its loadTask future and then idles the main looper, so rows are bound
 * before rows() reads each row's name and check drawable. The kill time in WhiteListPrefs and the
 * boost time in AppPrefs decide whether a new screen loads the list at all. Tests that open the
 * screen twice therefore depend on what the first opening stored.
 */
package com.ralrobex.master.all.taskkiller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.AppPrefs;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** Memory booster: recent apps from usage stats, whitelist, boost, close. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = TaskKillerActivityTest.FreeingActivityManager.class)
public class TaskKillerActivityTest {
    /**
     * Install order (Zeta, alpha, Mid) differs from the alphabetical row order the screen shows.
     */
    static final String ALPHA = "com.example.alpha", MID = "com.example.mid", ZETA = "com.example.zeta";
    static final int DAILY = UsageStatsManager.INTERVAL_DAILY;
    Application app = RuntimeEnvironment.getApplication();
    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * Read once per test. Bucket times, kill times and boost times are all set relative to it.
     */
    long now = System.currentTimeMillis();

    /** Each kill frees 150 MB. */
    @Implements(ActivityManager.class)
    public static class FreeingActivityManager extends ShadowActivityManager {
        /**
         * Keeps the base shadow's record of the package, then adds 150L << 20 = 157 286 400 bytes
         * to availMem. Two kills from 1 GB therefore leave 1 GB + 300 MB available.
         */
        @Implementation
        protected void killBackgroundProcesses(String pkg) {
            super.killBackgroundProcesses(pkg);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // Reads back what the shadow currently reports, so successive kills add up.
            getMemoryInfo(info);
            info.availMem += 150L << 20;
            setMemoryInfo(info);
        }
    }

    @Before
    public void memory() { availMem(1L << 30); }

    void availMem(long avail) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4L << 30 bytes total, so 1 GB available is a quarter of memory.
        info.totalMem = 4L << 30;
        info.availMem = avail;
        shadowOf(am).setMemoryInfo(info);
    }

    void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The label the row shows as the app's name.
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** A usage-stats bucket of the interval spanning [first, last], last used 1 s + age ms before last. */
    void used(String pkg, int interval, long first, long last, long age) {
        // For example, last = now with age 2 gives a last use of now − 1002 ms.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(interval,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(first).setLastTimeStamp(last).setLastTimeUsed(last - 1000 - age).build());
    }

    /**
     * Each app gets a daily and a best-interval bucket covering the last hour. Ages 0, 1 and 2
     * make Zeta the most recently used and Mid the least.
     */
    void threeAppsUsedNow() {
        String[][] apps = {{ZETA, "Zeta"}, {ALPHA, "alpha"}, {MID, "Mid"}};
        for (int i = 0; i < apps.length; i++) {
            install(apps[i][0], apps[i][1]);
            used(apps[i][0], DAILY, now - 3600_000, now, i);
            used(apps[i][0], UsageStatsManager.INTERVAL_BEST, now - 3600_000, now, i);
        }
    }

    TaskKillerActivity open(ActivityController<TaskKillerActivity> c) throws Exception {
        TaskKillerActivity a = c.setup().get();
        // loadTask is null when the screen skips loading, as it does within five minutes of a
        // boost. get waits up to 10 s and rethrows any failure of the load.
        if (a.loadTask != null) {
            a.loadTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    TaskKillerActivity open() throws Exception {
        return open(Robolectric.buildActivity(TaskKillerActivity.class));
    }

    /** Lets ms of animation time pass, drawing the clean icon as the screen would (its animation's end needs frames). */
    void frames(TaskKillerActivity a, int ms) {
        // Steps of 50 ms, so 3000 ms gives 60 steps. The 8 × 8 bitmap is only a drawing target.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (a.cleanIcon != null) {
                a.cleanIcon.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** "name:checked" for each row, in order. */
    String rows(Activity a) {
        // Reads only the rows currently laid out, which is why the tall qualifier is set. A row
        // counts as checked when its check drawable came from R.drawable.checked.
        RecyclerView rv = a.findViewById(R.id.process_app_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            ImageView check = rv.getChildAt(i).findViewById(R.id.check_icon);
            sb.append(((TextView) rv.getChildAt(i).findViewById(R.id.name_text)).getText()).append(':')
                    .append(shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.checked).append(' ');
        }
        return sb.toString().trim();
    }

    String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status_string)).getText().toString();
    }

    void tapRow(Activity a, int i) {
        ((RecyclerView) a.findViewById(R.id.process_app_list)).getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeOpensRecentAppsWithIconsSortedByNameAndChecked() throws Exception {
        threeAppsUsedNow();
        // With this permission granted, the home screen's button starts the booster directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.right_wave).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TaskKillerActivity.class.getName(), intent.getComponent().getClassName());

        TaskKillerActivity a = open(Robolectric.buildActivity(TaskKillerActivity.class, intent));
        // alpha comes before Mid and Zeta despite its lowercase label, so the order does not
        // follow raw character codes.
        assertEquals("alpha:true Mid:true Zeta:true", rows(a));
        assertEquals(app.getString(R.string.task_killer_apps_found, "3"), status(a));
        RecyclerView rv = a.findViewById(R.id.process_app_list);
        int iconsSet = 0;
        // Icons arrive asynchronously. This polls for up to 10 s, idling the looper every 10 ms
        // until all three rows show one.
        for (long end = System.currentTimeMillis() + 10_000; iconsSet < 3 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            iconsSet = 0;
            for (int i = 0; i < 3; i++) {
                if (((ImageView) rv.getChildAt(i).findViewById(R.id.icon)).getDrawable() != null) iconsSet++;
            }
        }
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) rv.getChildAt(i).findViewById(R.id.icon)).getDrawable());
        }
        // alpha's row, rebound to an app no longer installed, keeps no icon of alpha's.
        shadowOf(app.getPackageManager()).deletePackage(MID);
        // Row 0 (alpha's holder) is rebound to position 1, Mid, which is now uninstalled, and must
        // end with no drawable.
        rv.getAdapter().onBindViewHolder(rv.getChildViewHolder(rv.getChildAt(0)), 1);
        assertNull(((ImageView) rv.getChildAt(0).findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void finishedLoadLeavesTheHiddenScanIconStill() throws Exception {
        threeAppsUsedNow();
        TaskKillerActivity a = Robolectric.buildActivity(TaskKillerActivity.class).setup().get();
        a.scanIcon.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        a.loadTask.get(10, TimeUnit.SECONDS);
        // The load has finished. Each of the next 20 main-looper tasks, run one at a time, must
        // leave scanAnim stopped.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertFalse(a.scanAnim.isRunning());
        }
    }

    @Test
    public void adapterKeepsTheListItHoldsAndItemsOfOnePackageHashAlike() {
        ProcessItem one = new ProcessItem(), two = new ProcessItem();
        one.setPackageName(MID);
        two.setPackageName(MID);
        // Items with the same package name are equal and hash alike, so the set keeps one.
        assertEquals(1, new HashSet<>(List.of(one, two)).size());
        List<ProcessItem> apps = new ArrayList<>(List.of(one));
        AppListAdapter adapter = new AppListAdapter(app, apps);
        // Passing the adapter the same list it already holds must keep its single item.
        adapter.setApps(apps);
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void rowTapWhitelistsAndTheChoiceHoldsOnNextOpening() throws Exception {
        threeAppsUsedNow();
        TaskKillerActivity a = open();
        // Row 1 is Mid after sorting. Unchecking it puts Mid on the whitelist.
        tapRow(a, 1);
        assertEquals("alpha:true Mid:false Zeta:true", rows(a));
        a.finish();

        a = open();
        assertEquals("alpha:true Mid:false Zeta:true", rows(a));
        // Checking Mid again and unchecking Zeta moves the whitelist entry from Mid to Zeta.
        tapRow(a, 1);
        tapRow(a, 2);
        a.finish();
        assertEquals("alpha:true Mid:true Zeta:false", rows(open()));
    }

    @Test
    public void boostKillsCheckedAppsShowsFreedMemoryThenOptimisedWithinFiveMinutes() throws Exception {
        threeAppsUsedNow();
        TaskKillerActivity a = open();
        // With Mid unchecked, the boost kills alpha and then Zeta: two kills, 300 MB.
        tapRow(a, 1);
        a.findViewById(R.id.start_clean).performClick();
        frames(a, 3000);

        // Killed apps leave the list, and only the unchecked Mid stays.
        assertEquals("Mid:false", rows(a));
        assertEquals(ZETA, shadowOf(am).getBackgroundPackage());
        // "300" is the two kills of 150 MB each.
        assertEquals(app.getString(R.string.scan_apps_finish_desc, "300"), status(a));
        assertTrue(WhiteListPrefs.getLastKillTime(app) >= now);
        assertTrue(WhiteListPrefs.isInWhiteList(app, MID) && !WhiteListPrefs.isInWhiteList(app, ALPHA));

        a = open();
        // Opened right after the boost, the screen starts no load and shows the optimised message
        // after its 5 s finish.
        assertNull(a.loadTask);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.running_clean_finish), status(a));
        assertEquals("", rows(a));
    }

    @Test
    public void upOrBackClosesAndStopsTasks() throws Exception {
        threeAppsUsedNow();
        ActivityController<TaskKillerActivity> c = Robolectric.buildActivity(TaskKillerActivity.class);
        TaskKillerActivity a = open(c);
        a.findViewById(R.id.start_clean).performClick();
        // The first kill, alpha, happens at once on the click. The rest follow during the
        // animation.
        assertEquals(ALPHA, shadowOf(am).getBackgroundPackage());
        ((Toolbar) a.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // After the screen is destroyed, the pending kills do not run and no kill time is stored.
        frames(a, 3000);
        assertEquals(ALPHA, shadowOf(am).getBackgroundPackage());
        assertEquals(0, WhiteListPrefs.getLastKillTime(app));

        // Within five minutes of that boost: the optimised screen, its 5-second finish pending.
        c = Robolectric.buildActivity(TaskKillerActivity.class);
        a = open(c);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // The screen was destroyed before its 5-second finish came due, and the status must stay
        // empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("", status(a));
    }

    @Test
    public void listsAppsWhoseDailyBucketReachesIntoTheLastTenMinutesOrSinceTheLastKill() throws Exception {
        String[] pkgs = {"com.example.today", "com.example.yesterday", "com.example.beforekill", "com.example.weekly",
                "com.example.earlier", "com.example.gone"};
        // Only the first five are installed, so the last package has usage but no installed app.
        for (int i = 0; i < 5; i++) {
            install(pkgs[i], pkgs[i].substring(12));
        }
        // Bucket ends are: today now, yesterday 24 h ago, beforekill 3 min ago (180 000 ms),
        // earlier 15 min ago (900 000 ms). weekly has only a weekly bucket, and the app itself is
        // excluded. Only today and beforekill end within ten minutes.
        used(pkgs[0], DAILY, now - 3600_000, now, 0);
        used(pkgs[1], DAILY, now - 48 * 3600_000, now - 24 * 3600_000, 0);
        used(pkgs[2], DAILY, now - 3600_000, now - 180_000, 0);
        used(pkgs[3], UsageStatsManager.INTERVAL_WEEKLY, now - 3600_000, now, 1);
        used(pkgs[4], DAILY, now - 3600_000, now - 900_000, 0);
        used(pkgs[5], DAILY, now - 3600_000, now, 2);
        used(app.getPackageName(), DAILY, now - 3600_000, now, 3);
        assertEquals("beforekill:true today:true", rows(open()));

        // With a kill 2 min ago, beforekill's bucket ended before the kill and drops out.
        WhiteListPrefs.setLastKillTime(app, now - 120_000);
        assertEquals("today:true", rows(open()));
        // A kill time ahead of the clock (clock set back) looks back ten minutes again.
        WhiteListPrefs.setLastKillTime(app, now + 3600_000);
        assertEquals("beforekill:true today:true", rows(open()));
    }

    @Test
    public void listLoadsAgainOnlyFiveMinutesAfterABoost() throws Exception {
        threeAppsUsedNow();
        // 290 s ago is inside the five minutes, so no load. 310 s ago is past them. A boost 60 s
        // in the future also loads.
        long[] boosts = {now - 290_000, now - 310_000, now + 60_000};
        boolean[] loads = {false, true, true};
        for (int i = 0; i < boosts.length; i++) {
            AppPrefs.setLastBoostTime(app, boosts[i]);
            TaskKillerActivity a = open();
            assertEquals("boost at " + (boosts[i] - now), loads[i], a.loadTask != null);
            // A loaded screen shows all three apps; a skipped load shows none.
            assertEquals(loads[i] ? 3 : 0, ((RecyclerView) a.findViewById(R.id.process_app_list)).getChildCount());
        }
    }
}
