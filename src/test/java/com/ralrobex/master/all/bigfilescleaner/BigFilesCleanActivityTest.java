/*
 * Tests the big files screen under Robolectric on sparse files in emulated external storage, with
 * the big files threshold preference set to 1 before each test. Scan and delete run as AsyncTasks
 * off the main thread, so the helpers poll the activity's state field and idle the main looper
 * until results arrive, then read rows, menu items and summary text. Several tests hold a task
 * with ShadowPausedAsyncTask.overrideExecutor so they can recreate, cancel or reselect between a
 * task's start and its run. Each of those tests resets the executor to null right after, so later
 * tasks run normally. The static scanTask and deleteTask fields are shared across activity
 * instances, and the reopen, rotation and restore tests depend on that.
 */
package com.ralrobex.master.all.bigfilescleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.utils.ImageUtils;
import com.ralrobex.master.all.widget.RingProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The big files screen as the home screen opens it, on sparse files around a 1 MB threshold. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class BigFilesCleanActivityTest
{
	/**
	 * 1 << 20 = 1,048,576 fits in an int and widens to long, so products such as 5 * MB are
	 * computed in long.
	 */
	private static final long MB = 1 << 20;
	private File root;

	@Before
	public void setUp()
	{
		root = Environment.getExternalStorageDirectory();
		// Stored before any activity is built, so every scan in this class uses this cut-off.
		AppPrefs.setBigFilesThreshold(RuntimeEnvironment.getApplication(), 1);
	}

	/**
	 * setLength extends the new file to the exact size without writing data, so multi-megabyte
	 * files cost little disk. It returns the File so tests can compare absolute paths and check
	 * existence after a delete.
	 */
	private File file(String name, long size) throws Exception
	{
		File f = new File(root, name);
		// Nested names such as x/y/c.bin need their folders made first, or the RandomAccessFile
		// constructor fails.
		f.getParentFile().mkdirs();
		try(RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			raf.setLength(size);
		}
		return f;
	}

	private BigFilesCleanActivity start()
	{
		// setup() takes the activity through create, start and resume, so whatever it starts on
		// create is already underway when this returns.
		return Robolectric.buildActivity(BigFilesCleanActivity.class
				, new Intent(RuntimeEnvironment.getApplication(), BigFilesCleanActivity.class)).setup().get();
	}

	/**
	 * The condition is checked before the first sleep, so a state that already holds returns at
	 * once. The assert fails the test after about 10 seconds instead of letting it hang.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10_000;
		while(!done.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
			// Results and progress posted by the AsyncTasks are only delivered when the paused
			// main looper is idled, so without this the state would never change.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static BigFilesCleanActivity scanned(BigFilesCleanActivity a) throws InterruptedException
	{
		waitFor(() -> a.state == BigFilesCleanActivity.STATE_SCAN_DONE);
		// The state can change before the adapter and layout updates it posts have run, so one
		// more idle lets the rows be read.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(View v, int id)
	{
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	private static String text(BigFilesCleanActivity a, int id)
	{
		return text(a.getWindow().getDecorView(), id);
	}

	private static View row(BigFilesCleanActivity a, int i)
	{
		// findViewHolderForAdapterPosition returns null for a position not laid out yet, so
		// pending adapter changes are laid out first; the class's h2000dp qualifier leaves room
		// for the few rows these tests make.
		shadowOf(Looper.getMainLooper()).idle();
		return ((RecyclerView)a.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView;
	}

	private static String total(BigFilesCleanActivity a, long bytes)
	{
		// total(a, 0) is the summary shown while nothing is selected.
		return a.getString(R.string.file_size_total, ImageUtils.formatSize(bytes));
	}

	private static Menu menu(BigFilesCleanActivity a)
	{
		// Idling lets an invalidated options menu be rebuilt. The tests read a null findItem as
		// that item being left out of the current menu.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar)a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
	}

	@Test
	public void scanListsFilesOverThresholdLargestFirst() throws Exception
	{
		// At exactly 2 MB this file is listed, while b.bin one byte shorter is not, which pins the
		// cut-off that threshold 1 gives.
		File edge = file("a.bin", 2 * MB);
		file("b.bin", 2 * MB - 1);
		// Three folders deep and the largest, so it must come first in the list.
		File deep = file("x/y/c.bin", 5 * MB);
		File mid = file("d.bin", 3 * MB);
		file("e.txt", 10);
		BigFilesCleanActivity a = scanned(start());

		assertEquals(View.VISIBLE, a.findViewById(R.id.recycler_view).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.empty_view_image).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_action).getVisibility());
		assertEquals(total(a, 0), text(a, R.id.file_summary));
		// Expected order by size: 5 MB, 3 MB, then 2 MB. The 10-byte e.txt and b.bin are absent.
		File[] expected = {deep, mid, edge};
		assertEquals(expected.length, a.adapter.getItemCount());
		for(int i = 0; i < expected.length; i++)
		{
			// item_text_2 shows the absolute path and item_text_1 the formatted size.
			assertEquals(expected[i].getAbsolutePath(), text(row(a, i), R.id.item_text_2));
			assertEquals(ImageUtils.formatSize(expected[i].length()), text(row(a, i), R.id.item_text_1));
		}
	}

	@Test
	public void scanWithNothingBigShowsProgressThenEmptyState() throws Exception
	{
		// A file of exactly 1 MB is under the cut-off, so nothing is listed.
		File small = file("notes/small.txt", MB);
		BigFilesCleanActivity a = scanned(start());

		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view_image).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.recycler_view).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_action).getVisibility());
		// The last progress shown: the one file of one scanned.
		assertEquals(small.getAbsolutePath(), text(a, R.id.file_summary));
		RingProgressBar ring = a.findViewById(R.id.circle_progress);
		// The ring's progress is read through reflection on its private field.
		assertEquals(100, (int)ReflectionHelpers.getField(ring, "progress"));
	}

	@Test
	public void checksAndMenuSelectFilesAndShowSelectedSize() throws Exception
	{
		file("a.bin", 4 * MB);
		file("b.bin", 2 * MB);
		// Rows are largest first, so row 1 is b.bin (2 MB).
		BigFilesCleanActivity a = scanned(start());
		assertNotNull(menu(a).findItem(R.id.action_select_all));
		assertNull(menu(a).findItem(R.id.action_deselect_all));

		// Ticking one of two rows selects 2 MB, and the menu then offers both Select all and
		// Deselect all.
		row(a, 1).findViewById(R.id.check_icon).performClick();
		assertEquals(total(a, 2 * MB), text(a, R.id.file_summary));
		assertTrue(a.adapter.getItems().get(1).selected);
		assertNotNull(menu(a).findItem(R.id.action_select_all));
		assertNotNull(menu(a).findItem(R.id.action_deselect_all));

		// 4 + 2 = 6 MB selected. With everything selected, Select all leaves the menu.
		assertTrue(menu(a).performIdentifierAction(R.id.action_select_all, 0));
		assertEquals(total(a, 6 * MB), text(a, R.id.file_summary));
		assertTrue(a.adapter.areAllSelected());
		assertNull(menu(a).findItem(R.id.action_select_all));

		assertTrue(menu(a).performIdentifierAction(R.id.action_deselect_all, 0));
		assertEquals(total(a, 0), text(a, R.id.file_summary));
		assertTrue(a.adapter.noneSelected());
		assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.selected_overlay).getVisibility());
		assertNull(menu(a).findItem(R.id.action_deselect_all));
	}

	@Test
	public void rowTapPreviewsFileAndItsCheckSelectsIt() throws Exception
	{
		file("a.bin", 4 * MB);
		File b = file("b.bin", 2 * MB);
		BigFilesCleanActivity a = scanned(start());
		// A tap on the row itself, not its check, opens the preview in the container view.
		row(a, 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup container = a.findViewById(R.id.container);
		assertEquals(View.VISIBLE, container.getVisibility());
		ViewPager pager = null;
		// Descends through first children until it reaches the ViewPager the preview builds.
		for(View v = container.getChildAt(0); pager == null; v = ((ViewGroup)v).getChildAt(0))
		{
			pager = v instanceof ViewPager ? (ViewPager)v : null;
		}
		// There is one page per listed file, opened at the tapped index 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		View page = null;
		// ViewPager child order does not follow page position, so the page is found by the path
		// text it shows.
		for(int i = 0; i < pager.getChildCount(); i++)
		{
			if(text(pager.getChildAt(i), R.id.my_text_view).equals(b.getAbsolutePath()))
			{
				page = pager.getChildAt(i);
			}
		}
		// Tapping the page toggles only that file: row 1 becomes selected, row 0 stays clear, and
		// the summary shows 2 MB.
		page.performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.overlay).getVisibility());
		assertTrue(a.adapter.getItems().get(1).selected);
		assertFalse(a.adapter.getItems().get(0).selected);
		assertEquals(total(a, 2 * MB), text(a, R.id.file_summary));

		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back closes the preview rather than the screen. Idling past OVERLAY_TRANSITION_DURATION
		// lets the close animation end and empty the container.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BigFilesCleanActivity.OVERLAY_TRANSITION_DURATION + 100));
		assertEquals(View.INVISIBLE, container.getVisibility());
		assertEquals(0, container.getChildCount());
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.selected_overlay).getVisibility());
	}

	@Test
	public void deleteRemovesSelectedFilesAndShowsFreedSize() throws Exception
	{
		File big = file("a.bin", 4 * MB);
		File mid = file("b.bin", 3 * MB);
		File small = file("c.bin", 2 * MB);
		BigFilesCleanActivity a = scanned(start());

		// With nothing selected, the action only shows a snackbar. The state stays SCAN_DONE and
		// all three files remain.
		a.findViewById(R.id.btn_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.clean_none_selected), text(a, com.google.android.material.R.id.snackbar_text));
		assertEquals(BigFilesCleanActivity.STATE_SCAN_DONE, a.state);
		assertTrue(big.exists() && mid.exists() && small.exists());

		// Rows 0 and 2 are the 4 MB and 2 MB files, so 6 MB is freed and the 3 MB file is kept.
		row(a, 0).findViewById(R.id.check_icon).performClick();
		row(a, 2).findViewById(R.id.check_icon).performClick();
		a.findViewById(R.id.btn_action).performClick();
		waitFor(() -> a.state == BigFilesCleanActivity.STATE_DONE);
		assertFalse(big.exists());
		assertFalse(small.exists());
		assertTrue(mid.exists());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view_image).getVisibility());
		assertEquals(a.getString(R.string.file_size_freed, ImageUtils.formatSize(6 * MB)), text(a, R.id.file_summary));
	}

	@Test
	public void fileThatCannotBeDeletedStaysListedAndSelected() throws Exception
	{
		File big = file("a.bin", 4 * MB);
		File locked = file("b.bin", 3 * MB);
		BigFilesCleanActivity a = scanned(start());
		// b.bin becomes a folder with a file in it, which delete() refuses.
		assertTrue(locked.delete() && new File(locked, "x").mkdirs());
		row(a, 0).findViewById(R.id.check_icon).performClick();
		row(a, 1).findViewById(R.id.check_icon).performClick();
		a.findViewById(R.id.btn_action).performClick();
		// Waits for any state but CLEANING, because this delete ends partly done rather than DONE.
		waitFor(() -> a.state != BigFilesCleanActivity.STATE_CLEANING);
		assertFalse(big.exists());
		assertEquals(BigFilesCleanActivity.STATE_PARTIALLY_CLEANED, a.state);
		// The deleted file leaves the list, and the one that failed stays selected: 3 MB total,
		// and Deselect all offered.
		assertEquals(1, a.adapter.getItemCount());
		assertEquals(locked.getAbsolutePath(), a.adapter.getItems().get(0).path);
		assertEquals(total(a, 3 * MB), text(a, R.id.file_summary));
		assertNotNull(menu(a).findItem(R.id.action_deselect_all));
	}

	@Test
	public void screenOpenedAgainKeepsItsScanWhenTheOldOneEnds() throws Exception
	{
		// This executor drops every runnable, so neither screen's scan ever runs.
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		start();
		// The first screen's scan is cancelled by the second, and its end reaches the first screen.
		BigFilesCleanActivity a = start();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Read after the second start, so this is the second screen's task.
		BigFilesScanTask task = BigFilesCleanActivity.scanTask;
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
		File big = file("a.bin", 4 * MB);
		// The controller is kept so the same screen can be recreated as on rotation.
		ActivityController<BigFilesCleanActivity> screen = Robolectric.buildActivity(BigFilesCleanActivity.class
				, new Intent(RuntimeEnvironment.getApplication(), BigFilesCleanActivity.class)).setup();
		row(scanned(screen.get()), 0).findViewById(R.id.check_icon).performClick();
		List<Runnable> pending = new ArrayList<>();
		// The delete's runnable is collected here instead of run, so it can run after recreation.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		screen.get().findViewById(R.id.btn_action).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The new instance must pick up the delete still held in the static deleteTask and show
		// its result.
		BigFilesCleanActivity a = screen.recreate().get();
		pending.get(0).run();
		waitFor(() -> a.state == BigFilesCleanActivity.STATE_DONE);
		assertFalse(big.exists());
		assertEquals(a.getString(R.string.file_size_freed, ImageUtils.formatSize(4 * MB)), text(a, R.id.file_summary));
	}

	@Test
	public void restoredAfterTheProcessDiedScansAgain() throws Exception
	{
		file("a.bin", 4 * MB);
		// Killed while scanning: the static tasks went with the process.
		BigFilesCleanActivity.scanTask = null;
		BigFilesCleanActivity.deleteTask = null;
		Bundle saved = new Bundle();
		// A saved bundle claims a scan was running, but no task exists, so the screen must start a
		// new scan and find the one 4 MB file.
		saved.putInt(BigFilesCleanActivity.KEY_STATE, BigFilesCleanActivity.STATE_SCANNING);
		BigFilesCleanActivity a = scanned(Robolectric.buildActivity(BigFilesCleanActivity.class).setup(saved).get());
		assertEquals(1, a.adapter.getItemCount());
	}

	@Test
	public void selectAllWhileDeletingDeletesNothingMore() throws Exception
	{
		File big = file("a.bin", 4 * MB);
		File kept = file("b.bin", 3 * MB);
		BigFilesCleanActivity a = scanned(start());
		row(a, 0).findViewById(R.id.check_icon).performClick();
		List<Runnable> pending = new ArrayList<>();
		// Holds the delete of the one ticked row.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		a.findViewById(R.id.btn_action).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Select all arrives while the delete is queued. The delete still removes only a.bin, the
		// file selected when the action was clicked.
		menu(a).performIdentifierAction(R.id.action_select_all, 0);
		pending.get(0).run();
		waitFor(() -> a.state == BigFilesCleanActivity.STATE_DONE);
		assertFalse(big.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void backDuringScanShowsFoundAndCancelDuringDeleteKeepsTheRest() throws Exception
	{
		File big = file("a.bin", 4 * MB);
		File mid = file("b.bin", 3 * MB);
		File small = file("c.bin", 2 * MB);
		List<Runnable> pending = new ArrayList<>();
		// Holds the scan so its result is not delivered before the back arrow is pressed.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		BigFilesCleanActivity a = start();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The scan has run but its results are not yet delivered: the app bar's back arrow cancels it, which shows them.
		pending.get(0).run();
		BigFilesScanTask task = BigFilesCleanActivity.scanTask;
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		// The visible ImageButton in the toolbar is its navigation (back) arrow.
		for(int i = 0; i < toolbar.getChildCount(); i++)
		{
			if(toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).isShown())
			{
				toolbar.getChildAt(i).performClick();
			}
		}
		// The cancelled scan still ends in SCAN_DONE with all three files listed, and the screen
		// stays open.
		scanned(a);
		assertTrue(task.isCancelled());
		assertFalse(a.isFinishing());
		assertEquals(3, a.adapter.getItemCount());

		// Deleted from the end of the list: the smallest first, then a 500 ms pause at 50 %.
		row(a, 1).findViewById(R.id.check_icon).performClick();
		row(a, 2).findViewById(R.id.check_icon).performClick();
		a.findViewById(R.id.btn_action).performClick();
		// Once the delete starts, the title reads cleaning and the progress ring is shown.
		assertEquals(a.getString(R.string.cleaning), ((com.google.android.material.appbar.CollapsingToolbarLayout)
				a.findViewById(R.id.collapsing)).getTitle().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.circle_progress).getVisibility());
		waitFor(() -> !small.exists());
		// Cancel is pressed during the pause after the 2 MB file is gone, so the 3 MB file
		// survives.
		a.findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> a.state == BigFilesCleanActivity.STATE_PARTIALLY_CLEANED);
		assertTrue(big.exists() && mid.exists());
		// The list is then the 4 MB file and the still selected 3 MB file at index 1, and the
		// action button is back.
		assertEquals(2, a.adapter.getItemCount());
		assertEquals(mid.getAbsolutePath(), a.adapter.getItems().get(1).path);
		assertEquals(total(a, 3 * MB), text(a, R.id.file_summary));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_action).getVisibility());

		// With no task running, back finishes the screen.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.isFinishing());
	}
}
