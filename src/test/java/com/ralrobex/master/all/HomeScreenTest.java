/*
 * Drives the home screen, MainActivity, through its gauges, its tool grid, its drawer and its
 * settings menu. Every test starts from open(), which fakes 4 GiB of memory with 1 GiB free and
 * runs two seconds of main-looper time. The test then grants or withholds usage access, the
 * storage permission and the battery exemption. A tap reaches a tool only after usage access and
 * then the storage permission, and a granted storage request goes on to ask for the battery
 * exemption. The helpers click, started and dialogView idle the main looper before reading
 * results, because taps and dialog fragments post their work.
 */
package com.ralrobex.master.all;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralrobex.master.all.appsmgr.AppsMgrActivity;
import com.ralrobex.master.all.bigfilescleaner.BigFilesCleanActivity;
import com.ralrobex.master.all.blurimagescleaner.BlurImagesCleanActivity;
import com.ralrobex.master.all.duplicatedfilescleaner.DuplicatedFilesCleanActivity;
import com.ralrobex.master.all.junkcleaner.JunkCleanActivity;
import com.ralrobex.master.all.similarimagescleaner.SimilarImagesCleanActivity;
import com.ralrobex.master.all.taskkiller.TaskKillerActivity;
import com.ralrobex.master.all.utils.ImageUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.LongSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HomeScreenTest
{
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * These are the Android result codes for a granted and a denied permission.
	 */
	private static final int[] GRANTED = {0}, DENIED = {-1};
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity home;

	@Before
	public void open()
	{
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = 4L << 30;
		// With 1 GiB free of 4 GiB, the memory gauge shows 3.00GB used and level 75.
		info.availMem = 1L << 30;
		shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		home = controller.get();
		// The two seconds let the posted and delayed start-up work run, such as gauge levels and
		// dialogs, before any test reads the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void grantUsageAccess()
	{
		// This adds a recent usage bucket for some package. From here on the home screen's
		// usage-access check passes.
		long now = System.currentTimeMillis();
		shadowOf((UsageStatsManager)app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST
				, UsageStatsBuilder.newBuilder().setPackageName("a.b").setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());
	}

	private Intent click(View view)
	{
		// The result is the next activity the home screen started, or null if the tap opened
		// nothing.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(home).getNextStartedActivity();
	}

	private String started(int id)
	{
		return click(home.findViewById(id)).getComponent().getClassName();
	}

	private Object wave(int id, String field)
	{
		// The wave views' level and colours are not exposed, so their fields are read by
		// reflection under the given names.
		return ReflectionHelpers.getField(home.findViewById(id), field);
	}

	private View dialogView(String tag, int id)
	{
		// Dialog fragments are committed asynchronously, so the looper is idled before the tag
		// lookup; otherwise it would find nothing.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment)home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
	}

	/** The drawer slides on draw frames, which Robolectric does not run: run them. */
	private static void settle(DrawerLayout drawer)
	{
		// This stops after 50 frames of 20 ms (one second) or as soon as the drawer is closed.
		for(int i = 0; i < 50 && drawer.isOpen(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}

	@Test
	public void gaugesShowStorageAndMemoryAndDueColours()
	{
		assertEquals(home.getString(R.string.label_memory) + "\n(3.00GB/4.00GB)"
				, ((TextView)home.findViewById(R.id.label_memory)).getText().toString());
		assertEquals(75, wave(R.id.right_wave, "level"));
		File ext = Environment.getExternalStorageDirectory();
		long total = ext.getTotalSpace();
		// A tolerance of 1 allows for rounding in the used percentage, for example (total − free)
		// × 100 / total.
		assertEquals((total - ext.getFreeSpace()) * 100 / total, (int)wave(R.id.left_wave, "level"), 1);
		assertTrue(((TextView)home.findViewById(R.id.label_storage)).getText().toString()
				.endsWith("/" + ImageUtils.formatSize(total) + ")"));
		// Never cleaned or boosted: both gauges are due.
		assertEquals(home.getColor(R.color.wave_color_0), wave(R.id.left_wave, "frontColor"));
		assertEquals(home.getColor(R.color.wave_color_0), wave(R.id.right_wave, "frontColor"));

		AppPrefs.setLastJunkCleanTime(app, System.currentTimeMillis());
		AppPrefs.setLastBoostTime(app, System.currentTimeMillis());
		// The times are re-read on resume. Once both were just set, the gauges switch from the due
		// colour to their idle colours.
		controller.pause().resume();
		assertEquals(home.getColor(R.color.wave_color_01), wave(R.id.left_wave, "frontColor"));
		assertEquals(home.getColor(R.color.wave_color_02_1), wave(R.id.right_wave, "backColor"));
	}

	@Test
	public void usageAccessThenStoragePermissionThenGaugesAndToolsOpen()
	{
		// Without usage access, a tap opens no activity and shows the usage-stats dialog instead.
		assertNull(click(home.findViewById(R.id.left_wave)));
		dialogView("usg_stat_dialog", R.id.alert_btn_neutral).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		// Back from the usage access screen with access granted: the storage permission is asked.
		grantUsageAccess();
		controller.pause().resume();
		// Returning with access granted asks for storage at once, with request code 0.
		assertArrayEquals(STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions);
		assertEquals(0, shadowOf(home).getLastRequestedPermission().requestCode);
		// Robolectric records its own permission screen as a started activity. That entry is
		// drained here so the battery intent can be read next.
		shadowOf(home).getNextStartedActivity(); // Robolectric's permission screen
		shadowOf(app).grantPermissions(STORAGE);
		// The permission is granted both in the shadow app and in the result, because the screen
		// may read either.
		home.onRequestPermissionsResult(0, STORAGE, GRANTED);
		Intent battery = shadowOf(home).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), battery.getData());

		// With every gate passed, the left gauge opens junk clean and the right gauge opens the
		// task killer.
		assertEquals(JunkCleanActivity.class.getName(), started(R.id.left_wave));
		assertEquals(TaskKillerActivity.class.getName(), started(R.id.right_wave));
		Class<?>[] tools = {JunkCleanActivity.class, TaskKillerActivity.class, AppsMgrActivity.class, BigFilesCleanActivity.class
				, SimilarImagesCleanActivity.class, DuplicatedFilesCleanActivity.class, BlurImagesCleanActivity.class};
		LongSupplier[] times = {() -> AppPrefs.getLastJunkCleanTime(app), () -> AppPrefs.getLastBoostTime(app)
				, () -> AppPrefs.getLastAppsAnalyzeTime(app), () -> AppPrefs.getLastBigFilesCleanTime(app)
				, () -> AppPrefs.getLastSimilarImagesCleanTime(app), () -> AppPrefs.getLastDuplicatedFilesCleanTime(app)
				, () -> AppPrefs.getLastBlurryImagesCleanTime(app)};
		RecyclerView grid = home.findViewById(R.id.tool_view);
		long before = System.currentTimeMillis();
		// The grid order matches the tools array. Only the tiles from index 2 onwards stamp their
		// last time when they are opened.
		for(int i = 0; i < tools.length; i++)
		{
			assertEquals(tools[i].getName(), click(grid.getChildAt(i)).getComponent().getClassName());
			// Junk clean and boost record their own times when they run, not when opened.
			assertEquals(tools[i].getSimpleName(), i >= 2, times[i].getAsLong() >= before);
		}
	}

	@Test
	public void gatesStopAtEachMissingGrant()
	{
		// Still no usage access on return: no permission request.
		assertNull(click(home.findViewById(R.id.right_wave)));
		controller.pause().resume();
		// Resuming without usage access must not skip ahead to the storage request.
		assertNull(shadowOf(home).getLastRequestedPermission());

		// Usage access but no storage permission: a tap asks for it and opens nothing.
		grantUsageAccess();
		RecyclerView grid = home.findViewById(R.id.tool_view);
		// Grid child 2 is the apps manager. The tap opens only the permission request, and its
		// last time stays 0.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", click(grid.getChildAt(2)).getAction());
		assertEquals(0, AppPrefs.getLastAppsAnalyzeTime(app));
		assertArrayEquals(STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions);

		// Cancelled (empty), denied, or another request code: no battery request.
		home.onRequestPermissionsResult(0, new String[0], new int[0]);
		home.onRequestPermissionsResult(0, STORAGE, DENIED);
		home.onRequestPermissionsResult(1, STORAGE, GRANTED);
		assertNull(shadowOf(home).getNextStartedActivity());
		// Granted while already exempt from battery optimisation: nothing more to ask.
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		home.onRequestPermissionsResult(0, STORAGE, GRANTED);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void drawerItemsAndBack()
	{
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		NavigationView nav = home.findViewById(R.id.nav_view);
		// The drawer is opened without animation so that it is open at once.
		drawer.openDrawer(nav, false);
		nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text is the share string filled with the app's label and its Play Store
		// details link.
		assertEquals(home.getString(R.string.shareMessage, app.getPackageManager().getApplicationLabel(app.getApplicationInfo())
				, "https://play.google.com/store/apps/details?id=" + app.getPackageName())
				, ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
		// The about text is the string filled with the app name, the version name and the feedback
		// address.
		assertEquals(home.getString(R.string.aboutMessage, home.getString(R.string.app_name), "1.0", "feedback@app.example")
				, ((TextView)dialogView("about_dialog", R.id.alert_dialog_tv)).getText().toString());

		nav.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
		dialogView("feedback_dialog", R.id.alert_btn_neutral).performClick();
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:feedback@app.example"), mail.getData());

		nav.getMenu().performIdentifierAction(R.id.nav_policy, 0);
		Intent policy = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("https", policy.getData().getScheme());
		// With activity checking on, an intent that no activity resolves makes startActivity
		// throw. The screen answers that with a toast naming the web browser.
		shadowOf(app).checkActivities(true);
		nav.getMenu().performIdentifierAction(R.id.nav_policy, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("webbrowser"));

		// Each item closes the drawer; back closes an open drawer, else finishes.
		settle(drawer);
		assertFalse(drawer.isOpen());
		drawer.openDrawer(nav, false);
		// The first back press only closes the open drawer. The second, with the drawer closed,
		// finishes the activity.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(drawer);
		assertFalse(drawer.isOpen());
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	@Test
	public void menuOpensSettingsAndItsNavigationButtonOrBackClosesIt()
	{
		// clickMenuItem returns true only if the item exists and is handled.
		assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ViewGroup toolbar = settings.findViewById(R.id.tool_bar);
		for(int i = 0; i < toolbar.getChildCount(); i++)
		{
			// The toolbar's navigation (up) button is its only ImageButton child.
			if(toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick(); // navigation
		}
		assertTrue(settings.isFinishing());
		// A fresh instance is built because the first one is already finishing.
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
	}
}
