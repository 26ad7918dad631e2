/*
 * Tests the blurry images screen under Robolectric on JPEG files written with OpenCV into emulated
 * external storage, checking which images a scan lists and in what order. Every AsyncTask goes to
 * a PausedExecutorService installed before each test. Scans and deletes therefore run only when
 * runTasks drains that executor and idles the main looper to deliver their results. This lets a
 * test look at the screen mid-scan, change the selection while a delete is queued, or recreate the
 * activity between a task's start and its run. The static scanTask and deleteTask fields carry
 * tasks across activity instances, which the reopen, rotation and restore tests rely on.
 */
package com.ralrobex.master.all.blurimagescleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.MainActivity;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.utils.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The blurry images screen on images the test writes with OpenCV: a sharp checkerboard and smoothed ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class BlurImagesCleanActivityTest
{
	/**
	 * JUnit makes a new test instance for every test, so each test gets its own executor and no
	 * held task carries over.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();

	@Before
	public void holdTasks()
	{
		// The AsyncTasks run when the test says, as on a phone where the scan outlasts the first frame.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Writes JPEG bytes under any name: a 240x240 checkerboard of 24 px squares smoothed by blur, or flat grey for blur < 0. */
	private static File image(String name, double blur, long modified)
	{
		// Every image lives under external storage, where the scan looks.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		// Three bytes per pixel. Every channel gets the same value, so the channel order does not
		// matter.
		byte[] px = new byte[240 * 240 * 3];
		for(int i = 0; i < px.length; i++)
		{
			// The byte index is divided by 3 to get the pixel index, then split into column x and
			// row y of the 240 px width.
			int x = i / 3 % 240, y = i / 3 / 240;
			// Squares alternate every 24 px. For example, pixel (30, 5) gives 30 / 24 + 5 / 24 =
			// 1, an odd sum, so its bytes are 255. A negative blur gives flat 128 with no edges at
			// all.
			px[i] = (byte)(blur < 0 ? 128 : (x / 24 + y / 24) % 2 == 0 ? 0 : 255);
		}
		Mat m = new Mat(240, 240, CvType.CV_8UC3);
		// Copies the row-major bytes into the 8-bit, 3-channel Mat.
		m.put(0, 0, px);
		if(blur > 0)
		{
			// Size(0, 0) lets OpenCV derive the kernel size from sigma, so a larger blur smooths
			// more. A blur of 0 leaves the checkerboard sharp.
			Imgproc.GaussianBlur(m, m, new Size(0, 0), blur);
		}
		// imwrite chooses its encoder by file extension, so it writes to a .jpg name first. The
		// rename then lets .heic, .jpeg, .png or .JPG names hold JPEG bytes.
		File jpg = new File(f.getPath() + ".jpg");
		assertTrue(Imgcodecs.imwrite(jpg.getPath(), m));
		assertTrue(jpg.renameTo(f));
		// The modified time, in milliseconds, sets the newest-first order of the list.
		f.setLastModified(modified);
		return f;
	}

	/** Runs the screen's AsyncTasks (scan, delete) to their end and delivers their results. */
	private void runTasks()
	{
		// runAll runs the queued tasks on the test thread, and the idle then delivers what they
		// posted to the main looper.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen by the intent the home screen uses and lets its scan finish. */
	private BlurImagesCleanActivity scan(Intent intent)
	{
		BlurImagesCleanActivity a = Robolectric.buildActivity(BlurImagesCleanActivity.class, intent).setup().get();
		runTasks();
		return a;
	}

	private BlurImagesCleanActivity scan()
	{
		return scan(new Intent(RuntimeEnvironment.getApplication(), BlurImagesCleanActivity.class));
	}

	/** The paths the grid lists, in its order. */
	private static List<String> listed(BlurImagesCleanActivity a)
	{
		List<String> paths = new ArrayList<>();
		// Reads the adapter's file infos directly, so the order is the grid's order and no layout
		// is needed.
		for(BlurImagesScanTask.BlurFileInfo info : a.adapter.getFileInfos())
		{
			paths.add(info.path);
		}
		return paths;
	}

	private static View cell(BlurImagesCleanActivity a, int i)
	{
		// An idle first lays out pending changes, because findViewHolderForAdapterPosition gives
		// null for a position not laid out.
		shadowOf(Looper.getMainLooper()).idle();
		return ((RecyclerView)a.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView;
	}

	private static int progress(BlurImagesCleanActivity a)
	{
		// The ring's progress is read through reflection on its private field.
		return ReflectionHelpers.getField(a.findViewById(R.id.circle_progress), "progress");
	}

	private static String summary(BlurImagesCleanActivity a)
	{
		return ((TextView)a.findViewById(R.id.file_summary)).getText().toString();
	}

	/** The options menu as the action bar shows it: which of Select all / Deselect all it offers. */
	private static String menu(BlurImagesCleanActivity a)
	{
		shadowOf(Looper.getMainLooper()).idle();
		Menu m = ((Toolbar)a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		// For example, "selectdeselect" means both items are shown, and "" means neither is.
		return (m.findItem(R.id.action_select_all) != null ? "select" : "") + (m.findItem(R.id.action_deselect_all) != null ? "deselect" : "");
	}

	private static void pick(BlurImagesCleanActivity a, int menuItem)
	{
		((Toolbar)a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(menuItem, 0);
	}

	@Test
	public void scanListsBlurryImagesNewestFirst() throws Exception
	{
		// sharp.jpg is newest, but it is not blurry, so it is not listed.
		image("sharp.jpg", 0, 5000_000L);
		File old = image("old.jpg", 6, 1000_000L);
		File mid = image("Camera/mid.jpeg", 6, 2000_000L);
		File heic = image("Camera/2024/new.heic", 6, 3000_000L);
		BlurImagesCleanActivity a = scan();

		// Newest first: new.heic at 3000 s, then mid at 2000 s, then old at 1000 s, including
		// images inside Camera and Camera/2024.
		assertEquals(Arrays.asList(heic.getPath(), mid.getPath(), old.getPath()), listed(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.recycler_view).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_action).getVisibility());
		assertEquals(a.getString(R.string.file_size_total, ImageUtils.formatSize(0)), summary(a));
		assertEquals(a.getString(R.string.blurry_images_title), ((CollapsingToolbarLayout)a.findViewById(R.id.collapsing)).getTitle());
		// Progress was shown: at least the first of the four images (25 %).
		assertTrue(progress(a) >= 25);
	}

	@Test
	public void scanRulesThresholdDepthAndSkippedPaths() throws Exception
	{
		// Set before the scan so it uses 1.0.
		AppPrefs.setBlurImagesThreshold(RuntimeEnvironment.getApplication(), 1.0f);
		File blurry = image("a/b/blurry.jpg", 6, 1000_000L);
		File upper = image("UPPER.JPG", 6, 2000_000L);
		// mild.jpg and soft.jpg are newer than both listed images, so their absence comes from
		// their scores, not from the order.
		image("mild.jpg", 2, 3000_000L);
		image("soft.jpg", 4, 3000_000L);
		image("a/b/c/deeper.jpg", 6, 3000_000L);
		image("DCIM/.thumbnails/t.jpg", 6, 3000_000L);
		image("DCIM/photo_thumb.jpg", 6, 3000_000L);
		image("other.png", 6, 3000_000L);
		image("flat.jpg", -1, 3000_000L);
		Files.write(new File(Environment.getExternalStorageDirectory(), "broken.jpg").toPath(), new byte[]{1, 2, 3});
		new File(Environment.getExternalStorageDirectory(), "empty.jpg").createNewFile();
		BlurImagesCleanActivity a = scan();

		// Smoothed by 6 the score (about 8) is under 1.0 x 10, by 4 (about 17) or 2 (about 98) it is not; deeper than two
		// folders, "thumb" paths, a .png, a flat image (score 0), an unreadable and an empty .jpg are not listed.
		assertEquals(Arrays.asList(upper.getPath(), blurry.getPath()), listed(a));
	}

	@Test
	public void nothingBlurryShowsEmptyResult() throws Exception
	{
		image("sharp.jpg", 0, 1000_000L);
		BlurImagesCleanActivity a = scan();

		// With nothing blurry, the grid and action button are hidden and the empty state shows the
		// no blurry images text.
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view_image).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.recycler_view).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_action).getVisibility());
		assertEquals(a.getString(R.string.no_blurry_images), summary(a));

		// Nothing running: the app bar's back arrow closes the screen.
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		// The visible ImageButton in the toolbar is its navigation arrow.
		for(int i = 0; i < toolbar.getChildCount(); i++)
		{
			if(toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).isShown())
			{
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void checkAndSelectAllDeselectAllChangeSelection() throws Exception
	{
		File first = image("first.jpg", 6, 2000_000L);
		File second = image("second.jpg", 6, 1000_000L);
		// Built without running the held scan, so the adapter is still empty.
		BlurImagesCleanActivity a = Robolectric.buildActivity(BlurImagesCleanActivity.class
				, new Intent(RuntimeEnvironment.getApplication(), BlurImagesCleanActivity.class)).setup().get();
		// Built while scanning: an empty list counts as all selected.
		assertEquals("deselect", menu(a));
		// After the scan, with two images and none selected, only Select all is offered.
		runTasks();
		assertEquals("select", menu(a));

		// first.jpg is newer, so it is cell 0. Ticking it selects only its size, and both menu
		// items show.
		cell(a, 0).findViewById(R.id.check_icon).performClick();
		assertTrue(a.adapter.getFileInfos().get(0).selected);
		assertEquals(View.VISIBLE, cell(a, 0).findViewById(R.id.selected_overlay).getVisibility());
		assertEquals(a.getString(R.string.file_size_total, ImageUtils.formatSize(first.length())), summary(a));
		assertEquals("selectdeselect", menu(a));

		// Selecting everything sums both file sizes and leaves only Deselect all.
		pick(a, R.id.action_select_all);
		assertTrue(a.adapter.isAllSelected());
		assertEquals(a.getString(R.string.file_size_total, ImageUtils.formatSize(first.length() + second.length())), summary(a));
		assertEquals(View.VISIBLE, cell(a, 1).findViewById(R.id.selected_overlay).getVisibility());
		assertEquals("deselect", menu(a));

		pick(a, R.id.action_deselect_all);
		assertTrue(a.adapter.isNoneSelected());
		assertEquals(a.getString(R.string.file_size_total, ImageUtils.formatSize(0)), summary(a));
		assertEquals(View.INVISIBLE, cell(a, 0).findViewById(R.id.selected_overlay).getVisibility());
		assertEquals("select", menu(a));
	}

	@Test
	public void tapOpensPreviewAtImageAndToggleThereUpdatesGrid() throws Exception
	{
		image("first.jpg", 6, 2000_000L);
		File second = image("second.jpg", 6, 1000_000L);
		BlurImagesCleanActivity a = scan();

		cell(a, 1).performClick();
		// The 100 ms idle lets the preview open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup overlay = a.findViewById(R.id.container);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The ViewPager is the first child of the imageSlider view.
		ViewPager pager = (ViewPager)((ViewGroup)overlay.findViewById(R.id.imageSlider)).getChildAt(0);
		assertEquals(1, pager.getCurrentItem());
		View page = null;
		// Pages are found by the path they show, since ViewPager child order does not follow page
		// position.
		for(int i = 0; i < pager.getChildCount(); i++)
		{
			if(second.getPath().equals(((TextView)pager.getChildAt(i).findViewById(R.id.my_text_view)).getText().toString()))
			{
				page = pager.getChildAt(i);
			}
		}
		// Toggling on the preview page selects second.jpg in the grid too, and the summary shows
		// its size.
		page.performClick();

		assertTrue(a.adapter.getFileInfos().get(1).selected);
		assertEquals(View.VISIBLE, cell(a, 1).findViewById(R.id.selected_overlay).getVisibility());
		assertEquals(a.getString(R.string.file_size_total, ImageUtils.formatSize(second.length())), summary(a));
	}

	@Test
	public void deleteRemovesSelectedImagesAndShowsFreedSize() throws Exception
	{
		File first = image("first.jpg", 6, 2000_000L);
		File second = image("second.jpg", 6, 1000_000L);
		BlurImagesCleanActivity a = scan();

		// With nothing selected, the action only shows a snackbar and the action button stays
		// visible.
		a.findViewById(R.id.btn_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView snackbar = a.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals(a.getString(R.string.clean_none_selected), snackbar.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_action).getVisibility());

		cell(a, 0).findViewById(R.id.check_icon).performClick();
		// Read before the delete, because File.length() returns 0 for a file that no longer
		// exists.
		long size = first.length();
		a.findViewById(R.id.btn_action).performClick();
		assertEquals(a.getString(R.string.cleaning), ((CollapsingToolbarLayout)a.findViewById(R.id.collapsing)).getTitle());
		// While deleting, the menu offers neither item.
		assertEquals("", menu(a));
		// Select all while the delete is queued does not widen it: second.jpg survives.
		pick(a, R.id.action_select_all);
		runTasks();

		assertEquals(100, progress(a));
		assertFalse(first.exists());
		assertTrue(second.exists());
		assertEquals(a.getString(R.string.file_size_freed, ImageUtils.formatSize(size)), summary(a));
		assertEquals(a.getString(R.string.freed_space), ((CollapsingToolbarLayout)a.findViewById(R.id.collapsing)).getTitle());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view_image).getVisibility());
	}

	@Test
	public void imageThatCannotBeDeletedStaysListedAndSelected() throws Exception
	{
		image("first.jpg", 6, 2000_000L);
		File locked = image("second.jpg", 6, 1000_000L);
		BlurImagesCleanActivity a = scan();
		// second.jpg becomes a folder with a file in it, which delete() refuses.
		assertTrue(locked.delete() && new File(locked, "x").mkdirs());
		// Both images are selected, but the folder standing at second.jpg cannot be deleted.
		pick(a, R.id.action_select_all);
		a.findViewById(R.id.btn_action).performClick();
		runTasks();

		assertEquals(4, a.state);
		// Only the image that could not be deleted remains listed, still selected, so the menu
		// offers just Deselect all.
		assertEquals(Arrays.asList(locked.getPath()), listed(a));
		assertTrue(a.adapter.isAllSelected());
		assertEquals("deselect", menu(a));
	}

	@Test
	public void screenOpenedAgainKeepsItsScanWhenTheOldOneEnds() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlurImagesCleanActivity.class);
		// The held executor keeps both screens' scans from running.
		Robolectric.buildActivity(BlurImagesCleanActivity.class, intent).setup();
		// The first screen's scan is cancelled by the second, and its end reaches the first screen.
		BlurImagesCleanActivity a = Robolectric.buildActivity(BlurImagesCleanActivity.class, intent).setup().get();
		// Read after the second screen is built, so this is the second screen's task.
		BlurImagesScanTask task = BlurImagesCleanActivity.scanTask;
		// Delivers whatever the first screen's cancelled task posted; the second screen must
		// ignore it.
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel on the reopened screen cancels its own task and leaves the screen open.
		a.findViewById(R.id.btn_cancel).performClick();
		assertFalse(a.isFinishing());
		assertTrue(task.isCancelled());
	}

	@Test
	public void rotationWhileDeletingKeepsTheFreedSize() throws Exception
	{
		File first = image("first.jpg", 6, 2000_000L);
		ActivityController<BlurImagesCleanActivity> screen = Robolectric.buildActivity(BlurImagesCleanActivity.class
				, new Intent(RuntimeEnvironment.getApplication(), BlurImagesCleanActivity.class)).setup();
		runTasks();
		cell(screen.get(), 0).findViewById(R.id.check_icon).performClick();
		long size = first.length();
		// The delete is queued in the held executor, not run.
		screen.get().findViewById(R.id.btn_action).performClick();
		// The recreated instance must pick up the queued delete through the static deleteTask.
		// runTasks then runs it, and the new screen shows the freed size.
		BlurImagesCleanActivity a = screen.recreate().get();
		runTasks();

		assertFalse(first.exists());
		assertEquals(3, a.state);
		assertEquals(a.getString(R.string.file_size_freed, ImageUtils.formatSize(size)), summary(a));
	}

	@Test
	public void restoredAfterTheProcessDiedScansAgain() throws Exception
	{
		File blurry = image("blurry.jpg", 6, 1000_000L);
		// Killed while deleting: the static tasks went with the process.
		BlurImagesCleanActivity.scanTask = null;
		BlurImagesCleanActivity.deleteTask = null;
		Bundle saved = new Bundle();
		// The saved bundle holds a state value, but no task survives. The screen must start a new
		// scan, which then lists the one blurry image.
		saved.putInt("state", 2);
		BlurImagesCleanActivity a = Robolectric.buildActivity(BlurImagesCleanActivity.class).setup(saved).get();
		runTasks();

		assertEquals(1, a.state);
		assertEquals(Arrays.asList(blurry.getPath()), listed(a));
	}

	@Test
	public void homeToolScansWithOpenCvLoadedByAppStart() throws Exception
	{
		// OpenCV was loaded by the application's onCreate only: image() already needs it.
		File blurry = image("blurry.jpg", 6, 1000_000L);
		image("sharp.jpg", 0, 1000_000L);
		// A usage stats entry, 4 GB total memory with 1 GB available, and storage permission are
		// all set before the home screen is built, so it sees them.
		shadowOf((UsageStatsManager)RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
				UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("a.b").build());
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 4L << 30;
		memory.availMem = 1L << 30;
		shadowOf((ActivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView tools = home.findViewById(R.id.tool_view);
		// Clicks the tool whose title matches the blurry images tool.
		for(int i = 0; i < tools.getChildCount(); i++)
		{
			View tool = tools.getChildAt(i);
			if(home.getString(R.string.blurry_images_clean_title).equals(((TextView)tool.findViewById(R.id.title)).getText().toString()))
			{
				tool.performClick();
			}
		}
		// getNextStartedActivity returns the intent the home screen started, and scan() builds the
		// screen from it and runs its scan.
		BlurImagesCleanActivity a = scan(shadowOf(home).getNextStartedActivity());

		// Only the smoothed image is listed; the sharp one is not.
		assertEquals(Arrays.asList(blurry.getPath()), listed(a));
	}
}
