/*
 * Tests JunkCleanActivity, CacheScanner and JunkCleanAdapter on a fake storage volume rooted in a
 * fresh temp folder, with one installed package, GAME at version 5, that has usage stats and cache
 * stats. setUp builds this environment and resets the scanner's static instance. tree() writes the
 * standard junk layout, and open() or scanned() start the screen, whose creation starts a scan.
 * waitFor polls while draining the main looper, because the scanner's reports and the cleaner's
 * progress are posted there. The list helpers lay out the RecyclerView by hand and find rows by
 * their titles, which carry group counts and formatted sizes, so an expectation such as
 * "(2)(15.00KB)" follows from the sizes of the files written.
 */
package com.ralrobex.master.all.junkcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;
import com.ralrobex.master.all.junkcleaner.group.GroupHolder;
import com.ralrobex.master.all.junkcleaner.junkitem.JunkItemHolder;
import com.ralrobex.master.all.utils.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** The junk cleaner as the home screen opens it, on a storage tree, apps and stats the test makes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class JunkCleanActivityTest
{
	static final String GAME = "com.example.game";
	static final int KB = 1024;
	Application app;
	File root;
	/**
	 * Files a test has made undeletable; tearDown unlocks them so that the temp tree can be
	 * removed.
	 */
	List<File> locked = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Folder names match as a segment anywhere in the absolute path, so the root must not lie under
		// a junk-named folder (/tmp, a cache...): the build folder, else the home folder.
		File base = new File("target").getAbsoluteFile();
		// Matches a path with a tmp, temp, logs, .thumbnails or lost.dir segment, or with "cache"
		// anywhere after a slash; a base like that would make the whole test tree look like junk.
		if(base.getPath().toLowerCase().matches(".*/(tmp|temp|logs|\\.thumbnails|lost\\.dir)(/.*)?|.*/.*cache.*"))
		{
			base = new File(System.getProperty("user.home"), "junkclean-test");
		}
		base.mkdirs();
		// A new temp folder for each test keeps files from earlier tests out of every scan.
		root = Files.createTempDirectory(base.toPath(), "sdcard").toFile();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		// Clears the singleton so that getInstance() gives each test a scanner with no results or
		// listeners left over from the previous test.
		ReflectionHelpers.setStaticField(CacheScanner.class, "instance", null);
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		// Installed at version 5, which lies between the test APKs' versions 4 and 6.
		game.setLongVersionCode(5);
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = GAME;
		game.applicationInfo.nonLocalizedLabel = "Game";
		shadowOf(app.getPackageManager()).installPackage(game);
		shadowOf((UsageStatsManager)app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST
				, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(GAME).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).build());
		// The volume's directory is the temp root, and its UUID is the key for the cache stats
		// added below.
		StorageVolume volume = new StorageVolumeBuilder("primary", root, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build();
		shadowOf((StorageManager)app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(volume);
		StorageStats stats = new StorageStats();
		stats.cacheBytes = 300 * KB;
		shadowOf((StorageStatsManager)app.getSystemService(Context.STORAGE_STATS_SERVICE))
				.addStorageStats(UUID.fromString(volume.getUuid()), GAME, Process.myUserHandle(), stats);
	}

	@After
	public void tearDown() throws Exception
	{
		for(File f : locked)
		{
			// Unlocks first, because a read-only folder's children cannot be deleted.
			lock(f, false);
		}
		delete(root);
	}

	/** A file that cannot be deleted: immutable for root, in a read-only folder for any other user. */
	void lock(File f, boolean on) throws Exception
	{
		try
		{
			// chattr +i works only as root; for any other user the read-only parent folder is what
			// blocks deletion. An IOException means there is no chattr to run, and it is ignored.
			new ProcessBuilder("chattr", on ? "+i" : "-i", f.getPath()).start().waitFor();
		}
		catch(IOException noChattr)
		{
		}
		f.getParentFile().setWritable(!on);
	}

	static void delete(File f)
	{
		// listFiles gives null for a plain file or an unreadable folder, which ends the recursion
		// there; failed deletes are ignored.
		File[] children = f.listFiles();
		if(children != null)
		{
			for(File c : children)
			{
				delete(c);
			}
		}
		f.delete();
	}

	File file(String path, int kb) throws Exception
	{
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try(RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			// setLength makes the file exactly kb KiB long without writing any data, so the sizes
			// in the rows are whole kilobytes.
			raf.setLength(kb * KB);
		}
		return f;
	}

	void apk(String path, int kb, int version) throws Exception
	{
		File f = file(path, kb);
		PackageInfo info = new PackageInfo();
		info.packageName = GAME;
		info.setLongVersionCode(version);
		info.applicationInfo = new ApplicationInfo();
		// The package manager now reports GAME at the given version for this path, as if it had
		// parsed a real APK.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(f.getAbsolutePath(), info);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Gives up after ten seconds. Each round sleeps 10 ms so the background threads can
		// progress, then runs whatever they posted to the main looper.
		long end = System.currentTimeMillis() + 10_000;
		while(!done.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opened as the home screen does, up to onResume: the scan's reports wait on the main looper. */
	ActivityController<JunkCleanActivity> open()
	{
		// Stops short of visible(), so a test can add its own listener before any scan report is
		// handled on the main looper.
		return Robolectric.buildActivity(JunkCleanActivity.class, new Intent(app, JunkCleanActivity.class)).create().start().postCreate(null).resume();
	}

	JunkCleanActivity scanned() throws Exception
	{
		ActivityController<JunkCleanActivity> c = open();
		waitFor(() -> !CacheScanner.getInstance().isScanning());
		// visible() attaches the window only after the scan has ended.
		return c.visible().get();
	}

	void tree() throws Exception
	{
		// Sizes in KB: app data 100 + 1 = 101; junk folders tmp 10 and .thumbnails 5 = 15; junk
		// files a.log 2 and b.TMP 3 = 5; notes.txt (7) is no junk; APKs 4 + 6 = 10; 131 in all.
		file("Android/data/" + GAME + "/cache/img.bin", 100);
		file("Android/data/" + GAME + "/files/run.log", 1);
		file("tmp/t.bin", 10);
		file("Pictures/.thumbnails/th.jpg", 5);
		file("Download/a.log", 2);
		file("Documents/b.TMP", 3);
		file("Download/notes.txt", 7);
		// The two APK versions, 4 and 6, lie below and above the installed version 5.
		apk("Download/game-old.apk", 4, 4);
		apk("Download/game-new.APK", 6, 6);
	}

	static String text(View parent, int id)
	{
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	static RecyclerView list(JunkCleanActivity a)
	{
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = a.findViewById(R.id.result_list);
		// Measuring and laying out at 1080 × 8000 px makes every row a child view, so rows() reads
		// all titles in adapter order.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 8000);
		return list;
	}

	static List<String> rows(JunkCleanActivity a)
	{
		RecyclerView list = list(a);
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < list.getChildCount(); i++)
		{
			titles.add(text(list.getChildAt(i), R.id.title));
		}
		return titles;
	}

	static View row(JunkCleanActivity a, String title)
	{
		// indexOf gives -1 for a missing title, and getChildAt then returns null, so the caller
		// fails on it.
		return list(a).getChildAt(rows(a).indexOf(title));
	}

	@Test
	public void scanOnOpeningShowsProgressAndFourGroups() throws Exception
	{
		// Before tree() the storage holds nothing, so the first scan finds no junk and hides the
		// list.
		JunkCleanActivity empty = scanned();
		assertEquals(app.getString(R.string.nothing_junk), empty.statusText.getText().toString());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.result_list).getVisibility());

		tree();
		ActivityController<JunkCleanActivity> c = open();
		JunkCleanActivity a = c.get();
		List<String> seen = new ArrayList<>();
		// Added after the screen's own listener: each report is read off the screen just after it drew it.
		CacheScanner.getInstance().addListener(new CacheScanner.ScanListener()
		{
			void record()
			{
				// Joins the toolbar title, the status text and the ring's progress field, which is
				// read by reflection.
				seen.add(a.collapsingToolbar.getTitle() + "|" + a.statusText.getText() + "|" + ReflectionHelpers.getField(a.progressBar, "progress"));
			}
			public void onAppsScanned() { record(); }
			public void onAppScanned(CacheScanner.EntryProgress entry) { record(); }
			public void onScanCancelled() {}
			public void onPathScanned(CacheScanner.PathProgress progress) { record(); }
			public void onScanFinished() {}
		});
		waitFor(() -> !CacheScanner.getInstance().isScanning());
		c.visible();
		// During the app phase the title names the app, the status text is empty and the ring is
		// at 25.
		assertTrue(seen.toString(), seen.contains(app.getString(R.string.scanning_junks) + ":Game||25"));
		// A path under the storage root, with the ring at the path phase's share (over 50).
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches(Pattern.quote(app.getString(R.string.scanning_apps))
				+ "\\((5[1-9]|[6-9]\\d|100)%\\)\\|" + Pattern.quote(root.getPath()) + "/.+\\|\\1")));
		// The apps row shows 101 KB, the two files under the game's data folder, and not the 300
		// KB of the storage stats; the other rows show 10 + 5, 2 + 3 and 4 + 6 KB.
		assertEquals(Arrays.asList(app.getString(R.string.apps_cache) + "(1)(101.00KB)", app.getString(R.string.junk_files_folder) + "(2)(15.00KB)"
				, app.getString(R.string.junk_files) + "(2)(5.00KB)", app.getString(R.string.apk_not_used) + "(2)(10.00KB)"), rows(a));
		// 101 + 15 + 5 + 10 = 131 KB.
		assertEquals(app.getString(R.string.junks_can_be_cleanned, ImageUtils.formatSize(131 * KB)), a.statusText.getText().toString());
		assertEquals(View.INVISIBLE, a.progressBar.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_clean).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_cancel).getVisibility());
	}

	@Test
	public void cancelNavigationOrBackStopTheScanThenBackCloses() throws Exception
	{
		tree();
		// The three ways to stop: the cancel button, the toolbar's up button and the back key.
		List<Consumer<JunkCleanActivity>> presses = Arrays.asList(a -> a.findViewById(R.id.btn_cancel).performClick()
				, a -> navigation(a).performClick()
				, a -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		for(Consumer<JunkCleanActivity> press : presses)
		{
			JunkCleanActivity a = open().get();
			boolean[] cancelled = {false};
			// Pressed once the app caches are measured, during the storage walk.
			CacheScanner.ScanListener listener = new CacheScanner.ScanListener()
			{
				// Pressing from inside this callback puts the stop in the storage walk, after the
				// app caches have been measured.
				public void onAppsScanned() { press.accept(a); }
				public void onAppScanned(CacheScanner.EntryProgress entry) {}
				public void onScanCancelled() { cancelled[0] = true; }
				public void onPathScanned(CacheScanner.PathProgress progress) {}
				public void onScanFinished() { fail("the scan ran to its end"); }
			};
			CacheScanner.getInstance().addListener(listener);
			assertTrue(CacheScanner.getInstance().isScanning());
			// onScanFinished fails the test, so the scan must end through cancellation.
			waitFor(() -> cancelled[0]);
			assertFalse(a.isFinishing());
			// Each app found is listed once.
			assertEquals(app.getString(R.string.apps_cache) + "(1)(101.00KB)", rows(a).get(0));
			assertEquals(View.INVISIBLE, a.progressBar.getVisibility());
			assertEquals(app.getString(R.string.junk_cleaner), a.collapsingToolbar.getTitle().toString());
			// Once the scan has stopped, the same press closes the screen.
			press.accept(a);
			assertTrue(a.isFinishing());
			// Removed so that the next round's scan does not trigger this round's press.
			CacheScanner.getInstance().removeListener(listener);
		}
	}

	@Test
	public void groupsExpandCollapseAndTickAllNoneOrOne() throws Exception
	{
		tree();
		JunkCleanActivity a = scanned();
		String apps = app.getString(R.string.apps_cache) + "(1)(101.00KB)", folders = app.getString(R.string.junk_files_folder) + "(2)(15.00KB)"
				, files = app.getString(R.string.junk_files) + "(2)(5.00KB)", apks = app.getString(R.string.apk_not_used) + "(2)(10.00KB)";
		row(a, folders).performClick();
		row(a, apks).performClick();
		List<String> rows = rows(a);
		assertEquals(Arrays.asList(apps, folders, root + "/tmp", root + "/Pictures/.thumbnails", files, apks), rows.subList(0, 6));
		// game-old (version 4) is marked installed and game-new (version 6) not installed,
		// measured against the installed version 5; the order of the two is not checked.
		assertEquals(new HashSet<>(Arrays.asList("(" + app.getString(R.string.installed) + ")game-old.apk"
				, "(" + app.getString(R.string.not_installed) + ")game-new.APK")), new HashSet<>(rows.subList(6, 8)));
		row(a, folders).performClick();
		row(a, files).performClick();
		// With folders collapsed and files expanded there are 8 rows: the apps, folders and files
		// headers, a.log, b.TMP, the APK header and its two files.
		assertEquals(Arrays.asList(apps, folders, files), rows(a).subList(0, 3));
		assertEquals(8, rows(a).size());

		JunkCleanAdapter adapter = a.adapter;
		// Unticking b.TMP leaves only a.log selected in the junk-file group.
		row(a, "b.TMP").findViewById(R.id.check_box).performClick();
		assertEquals(Arrays.asList(root + "/Download/a.log"), adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE));
		assertEquals(R.drawable.unchecked, icon(row(a, "b.TMP")));
		row(a, "b.TMP").findViewById(R.id.check_box).performClick();
		assertEquals(2, adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE).size());
		// A header's box unticks all of its children on the first tap and ticks them all on the
		// next.
		row(a, folders).findViewById(R.id.check_box).performClick();
		assertTrue(adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER).isEmpty());
		assertEquals(R.drawable.unchecked, icon(row(a, folders)));
		row(a, folders).findViewById(R.id.check_box).performClick();
		assertEquals(2, adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER).size());
		assertEquals(R.drawable.checked, icon(row(a, folders)));
	}

	static int icon(View row)
	{
		// Identifies the check box icon by the drawable resource it was created from.
		return shadowOf(((ImageView)row.findViewById(R.id.check_box)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void appCacheRowOpensTheAppsDetailsSettings() throws Exception
	{
		tree();
		JunkCleanActivity a = scanned();
		// The first tap expands the apps group; the child row "Game(101.00KB)" then opens the
		// system details page for that package.
		row(a, app.getString(R.string.apps_cache) + "(1)(101.00KB)").performClick();
		row(a, "Game(101.00KB)").performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:" + GAME, started.getDataString());
	}

	@Test
	public void cleanDeletesTheSelectionGroupByGroupAndShowsTheSizeFreed() throws Exception
	{
		tree();
		// 8 KB and 16 KB files placed inside junk locations, which the clean cannot delete.
		locked.addAll(Arrays.asList(file("Download/locked/c.log", 8), file("tmp/locked/l.bin", 16)));
		for(File f : locked)
		{
			lock(f, true);
		}
		JunkCleanActivity a = scanned();
		// The junk-file group now holds 3 files, 2 + 3 + 8 = 13 KB, and is expanded so that b.TMP
		// can be unticked.
		row(a, app.getString(R.string.junk_files) + "(3)(13.00KB)").performClick();
		row(a, "b.TMP").findViewById(R.id.check_box).performClick();
		a.findViewById(R.id.btn_clean).performClick();
		List<JunkCleanAdapter.CleaningState> steps = new ArrayList<>();
		// Records every new cleaning state seen between polls; states may be skipped between
		// polls, but the order seen must not go back.
		waitFor(() ->
		{
			if(steps.isEmpty() || steps.get(steps.size() - 1) != a.adapter.cleaningState)
			{
				steps.add(a.adapter.cleaningState);
			}
			return a.adapter.cleaningState == JunkCleanAdapter.CleaningState.CLEANING_DONE;
		});
		List<JunkCleanAdapter.CleaningState> sorted = new ArrayList<>(steps);
		Collections.sort(sorted);
		// Sorting in enum order leaves the list unchanged only if the states arrived in their
		// declared order.
		assertEquals(sorted, steps);
		assertEquals(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE, steps.get(0));

		for(String gone : new String[]{"Android/data/" + GAME + "/cache/img.bin", "Android/data/" + GAME + "/files/run.log", "tmp/t.bin"
				, "Pictures/.thumbnails/th.jpg", "Download/a.log", "Download/game-old.apk"})
		{
			assertFalse(gone, new File(root, gone).exists());
		}
		// b.TMP was unticked, notes.txt is no junk, game-new.APK is not selected because its
		// version is above the installed one, and the locked files cannot be deleted.
		for(String kept : new String[]{"Documents/b.TMP", "Download/notes.txt", "Download/game-new.APK", "Download/locked/c.log", "tmp/locked/l.bin"})
		{
			assertTrue(kept, new File(root, kept).exists());
		}
		// What could not be deleted is not counted as freed.
		assertEquals(app.getString(R.string.clean_junks_msg, ImageUtils.formatSize(122 * KB)), a.statusText.getText().toString());
		assertEquals(app.getString(R.string.junk_cleaner_done), a.collapsingToolbar.getTitle().toString());
		// After cleaning, the rows are the bare group titles, each with the done icon.
		assertEquals(Arrays.asList(app.getString(R.string.apps_cache), app.getString(R.string.junk_files_folder)
				, app.getString(R.string.junk_files), app.getString(R.string.apk_not_used)), rows(a));
		for(String group : rows(a))
		{
			assertEquals(R.drawable.icon_btn_setting_ok, icon(row(a, group)));
		}
	}

	@Test
	public void backStopsTheCleanAndARecreatedScreenFollowsItToTheEnd() throws Exception
	{
		tree();
		JunkCleanActivity a = scanned();
		a.findViewById(R.id.btn_clean).performClick();
		// Cancelled once the app caches are cleaned: the junk files and APKs stay.
		waitFor(() -> a.adapter.cleaningState == JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER);
		// Kept so that its status can still be polled after the cancel.
		JunkCleanActivity.CleanTask task = JunkCleanActivity.cleanTask;
		a.findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(a.isFinishing());
		for(String kept : new String[]{"Download/a.log", "Documents/b.TMP", "Download/game-old.apk"})
		{
			assertTrue(kept, new File(root, kept).exists());
		}

		// Reopening scans again, and the files left by the stopped clean are found as junk once
		// more.
		ActivityController<JunkCleanActivity> c = open();
		waitFor(() -> !CacheScanner.getInstance().isScanning());
		c.visible().get().findViewById(R.id.btn_clean).performClick();
		// Recreated mid-clean, as on a rotation: the new screen takes the clean over.
		JunkCleanActivity b = c.recreate().get();
		waitFor(() -> b.adapter.cleaningState == JunkCleanAdapter.CleaningState.CLEANING_DONE);
		assertEquals(app.getString(R.string.junk_cleaner_done), b.collapsingToolbar.getTitle().toString());
		assertFalse(new File(root, "Download/a.log").exists());
		// Left and resumed, the done screen does not list the cleaned junk again nor offer to clean it.
		List<String> done = rows(b);
		// Pausing and resuming the finished screen must neither bring back the clean button nor
		// change the rows.
		c.pause().resume();
		assertEquals(View.INVISIBLE, b.findViewById(R.id.btn_clean).getVisibility());
		assertEquals(done, rows(b));
	}

	@Test
	public void scanSortsPathsByPatternAndApksByInstalledVersion() throws Exception
	{
		// Junk-named folders and files, mixed with names the expected sets leave out: Backup/tmp,
		// Music/tmpx, catalog, a.log.txt, important.log, the file named apk and the empty cache
		// folder.
		for(String path : new String[]{"Temp/a.bin", "logs/b.bin", "LOST.DIR/c.bin", "DCIM/.thumbnails/d.bin", "Music/tmp/e.log", "Backup/tmp/f.bin"
				, "Music/tmpx/g.bin", "Download/catalog", "Download/a.log.txt", "Download/important.log", "Download/apk"
				, "Download/a.log", "Download/B.TMP", "c.temp", "d.dmp", "e.cache"})
		{
			file(path, 1);
		}
		new File(root, "cache").mkdirs();
		apk("old.apk", 1, 4);
		apk("Download/same.APK", 1, 5);
		apk("new.apk", 1, 6);
		// Drives the scanner directly, with no screen.
		CacheScanner scanner = CacheScanner.create(app);
		scanner.startScan();
		waitFor(() -> !scanner.isScanning());

		assertEquals(paths("Temp", "logs", "LOST.DIR", "DCIM/.thumbnails", "Music/tmp"), new HashSet<>(scanner.getSortedCacheDirs()));
		Set<String> files = new HashSet<>();
		scanner.getCacheFiles().forEach(f -> files.add(f.getAbsolutePath()));
		assertEquals(paths("Download/a.log", "Download/B.TMP", "c.temp", "d.dmp", "e.cache"), files);
		Set<String> apks = new HashSet<>();
		scanner.getApkFiles().forEach(pair -> apks.add(pair.first.getName() + "=" + pair.second));
		// Each APK is paired with whether the installed version 5 is at least its own: true for 4
		// and 5, false for 6.
		assertEquals(new HashSet<>(Arrays.asList("old.apk=true", "same.APK=true", "new.apk=false")), apks);
		JunkCleanAdapter adapter = new JunkCleanAdapter();
		adapter.rebuild();
		// A fresh adapter selects by default only the APKs that are paired with true.
		assertEquals(paths("old.apk", "Download/same.APK"), new HashSet<>(adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APKS)));
	}

	@Test
	public void aScanStartedAgainMidwayListsEachAppOnce() throws Exception
	{
		tree();
		CacheScanner scanner = CacheScanner.create(app);
		// Started again as the first app is reported: the first task's finds stay out of the new results.
		boolean[] again = {false};
		scanner.addListener(new CacheScanner.ScanListener()
		{
			public void onAppsScanned() {}
			public void onAppScanned(CacheScanner.EntryProgress entry)
			{
				if(!again[0])
				{
					again[0] = true;
					scanner.startScan();
				}
			}
			public void onScanCancelled() {}
			public void onPathScanned(CacheScanner.PathProgress progress) {}
			public void onScanFinished() {}
		});
		scanner.startScan();
		waitFor(() -> again[0] && !scanner.isScanning());
		// One app, two junk files and two APKs, just as one scan of tree() finds; nothing from the
		// replaced run is counted a second time.
		assertEquals(1, scanner.getLargeAppCaches().size());
		assertEquals(2, scanner.getCacheFiles().size());
		assertEquals(2, scanner.getApkFiles().size());
	}

	@Test
	public void rowsBoundDuringANewScanTakeTaps() throws Exception
	{
		tree();
		JunkCleanActivity a = scanned();
		JunkCleanAdapter adapter = a.adapter;
		RecyclerView list = a.findViewById(R.id.result_list);
		// A new scan runs, so the scanner's lists read as null; the list's rows are bound then tapped.
		CacheScanner.getInstance().scanning = true;
		// Junk files and APKs: the first tap clears the selection, the second selects all there is.
		for(int group : new int[]{2, 3})
		{
			// Builds and binds the headers by hand, as the list would for group 2 (junk files) and
			// group 3 (APKs).
			GroupHolder header = (GroupHolder)adapter.onCreateGroupViewHolder(list, adapter.getGroupViewType(group));
			adapter.onBindGroupViewHolder(header, group);
			header.checkBox.performClick();
			header.checkBox.performClick();
		}
		assertTrue(adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE).isEmpty());
		assertTrue(adapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APKS).isEmpty());
		JunkItemHolder item = (JunkItemHolder)adapter.onCreateChildViewHolder(list, adapter.getChildViewType(0, 0));
		// Child 0 of group 0 is the game's app-cache row; tapping it during a scan must start no
		// settings screen.
		adapter.onBindChildViewHolder(item, 0, 0);
		item.itemView.performClick();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	Set<String> paths(String... relative)
	{
		Set<String> set = new HashSet<>();
		for(String path : relative)
		{
			set.add(new File(root, path).getAbsolutePath());
		}
		return set;
	}

	@Test
	public void expandAndCollapseMoveOnlyTheRowsAfterTheGroup() throws Exception
	{
		tree();
		JunkCleanActivity a = scanned();
		JunkCleanAdapter adapter = a.adapter;
		List<String> moves = new ArrayList<>();
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			public void onItemRangeInserted(int start, int count) { moves.add("+" + start + "," + count); }
			public void onItemRangeRemoved(int start, int count) { moves.add("-" + start + "," + count); }
		});
		// The groups start collapsed at positions 0 to 3, with 1, 2, 2 and 2 children. Expanding
		// group 3 inserts 2 rows at 4, group 1's children go in at 2, and group 0's single child
		// at 1. Collapsing group 1, whose header is now at 2, removes positions 3 and 4, and
		// collapsing it again sends no event.
		adapter.expandGroup(3);
		adapter.expandGroup(1);
		adapter.expandGroup(0);
		adapter.collapseGroup(1);
		adapter.collapseGroup(1);
		assertEquals(Arrays.asList("+4,2", "+2,2", "+1,1", "-3,2"), moves);
		StringBuilder kinds = new StringBuilder();
		for(int i = 0; i < adapter.getItemCount(); i++)
		{
			RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(a.findViewById(R.id.result_list), adapter.getItemViewType(i));
			kinds.append(holder instanceof GroupHolder ? 'G' : 'C');
		}
		// The final layout: the apps header and its child, the folders and files headers, then the
		// APK header and its two files.
		assertEquals("GCGGGCC", kinds.toString());
	}

	static View navigation(JunkCleanActivity a)
	{
		// The up button is found as the toolbar's first ImageButton child.
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		for(int i = 0; i < toolbar.getChildCount(); i++)
		{
			if(toolbar.getChildAt(i) instanceof ImageButton)
			{
				return toolbar.getChildAt(i);
			}
		}
		throw new AssertionError("no navigation button");
	}
}
