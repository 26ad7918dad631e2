/*
 * Writes small files under the emulated external storage root, opens DuplicatedFilesCleanActivity,
 * and checks how it groups byte-equal media files, how its list, menu and status line react to
 * taps, and how deletion and screen recreation behave. Every test goes through scan() or a built
 * activity and then waits with waitFor, because scan and delete results reach the screen only when
 * the paused main looper runs the posted messages. statusTexts is filled by a text watcher that
 * scan() installs, so a test can read progress lines that were shown and then replaced. Expected
 * sizes come from the byte lengths of the written strings: "photo-A" is 7 bytes and "video-VV" is
 * 8.
 */
package com.ralrobex.master.all.duplicatedfilescleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.R;
import com.ralrobex.master.all.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A tall screen keeps every row of these short lists laid out, so findViewHolderForAdapterPosition
 * in item() finds a holder at each position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DuplicatedFilesCleanActivityTest
{
	private final File root = Environment.getExternalStorageDirectory();
	/**
	 * Each entry is the progress bar's visibility number followed by the status text, so an entry
	 * starting with "0" was shown while the bar was visible (View.VISIBLE is 0).
	 */
	private final List<String> statusTexts = new ArrayList<>();

	private File write(String name, String content) throws IOException
	{
		File file = new File(root, name);
		// Creates nested folders such as sub/deeper first; the content is stored as UTF-8, so its
		// byte length is the size the screen adds up.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls for up to ten seconds, sleeping 5 ms between checks so the background work can
		// run, then drains the main looper so posted results reach the activity; the assertion
		// fails the test instead of letting it hang.
		long end = System.currentTimeMillis() + 10000;
		while(!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the screen as the home screen's tool does and waits for its scan to end. */
	private DuplicatedFilesCleanActivity scan() throws InterruptedException
	{
		// Watches the status line from the end of onCreate, before any of the scan's progress is shown.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			public void onActivityPostCreated(Activity activity, Bundle state)
			{
				// The bar is looked up once here, so each recorded text carries the visibility the
				// bar had at the moment that text was set.
				View bar = activity.findViewById(R.id.lightProgressBar);
				((TextView)activity.findViewById(R.id.tv_setting_tip)).addTextChangedListener(new TextWatcher()
				{
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void afterTextChanged(Editable s) { statusTexts.add(bar.getVisibility() + s.toString()); }
				});
			}
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		DuplicatedFilesCleanActivity activity = Robolectric.buildActivity(DuplicatedFilesCleanActivity.class
				, new Intent(RuntimeEnvironment.getApplication(), DuplicatedFilesCleanActivity.class)).setup().get();
		waitFor(() -> activity.mState != 0);
		return activity;
	}

	private static TextView status(DuplicatedFilesCleanActivity activity)
	{
		return activity.findViewById(R.id.tv_setting_tip);
	}

	private static String selected(DuplicatedFilesCleanActivity activity, long size)
	{
		// Builds the status line the screen should show for a given total of selected bytes, with
		// the size formatted as the screen formats it.
		return activity.getString(R.string.description_selected, ImageUtils.formatSize(size));
	}

	private static void idle()
	{
		// Advances the main looper clock by half a second so that posted layout passes and menu
		// updates have run before a view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static Menu menu(DuplicatedFilesCleanActivity activity)
	{
		idle();
		// The options menu sits on the toolbar, so it is read from there after idle() has let a
		// pending menu refresh apply.
		return ((Toolbar)activity.findViewById(R.id.activity_toolbar)).getMenu();
	}

	private static void chooseMenu(DuplicatedFilesCleanActivity activity, int id)
	{
		// performIdentifierAction returns false when the id is not in the current menu, so this
		// fails whenever the menu hides that action.
		assertTrue(menu(activity).performIdentifierAction(id, 0));
	}

	private static View item(DuplicatedFilesCleanActivity activity, int position)
	{
		idle();
		// Adapter positions count headers: a group with n files takes n + 1 positions, with its
		// header first.
		return ((RecyclerView)activity.findViewById(R.id.rv_cover_list)).findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void scanGroupsEqualMediaFilesAndKeepsTheFirstCopy() throws Exception
	{
		// Three equal photos in folders of different depth and with different extensions; a walk
		// from the root reaches a.jpg first.
		File photo = write("a.jpg", "photo-A");
		write("sub/b.png", "photo-A");
		write("sub/deeper/c.jpeg", "photo-A");
		// The video copies cover six extensions and so make a group of six.
		File video = write("v.mp4", "video-VV");
		for(String ext : new String[]{"wmv", "mkv", "avi", "mpg", "mpeg"})
		{
			write("films/v." + ext, "video-VV");
		}
		// equal, but not media or empty
		write("sub/a.txt", "photo-A");
		write("e1.png", "");
		write("sub/e2.png", "");

		DuplicatedFilesCleanActivity activity = scan();
		// The first status line shown is a path under the root, written while the progress bar is
		// visible.
		assertTrue(statusTexts.get(0), statusTexts.get(0).startsWith(View.VISIBLE + root.getAbsolutePath()));
		List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups = activity.mAdapter.getGroups();
		assertEquals(2, groups.size());
		List<String> headers = new ArrayList<>();
		int position = 0;
		for(List<DuplicateFilesScanTask.DuplicatedFileInfo> group : groups)
		{
			// the copy found first (in the folder scanned first) stays unselected
			assertEquals((group.size() == 3 ? photo : video).getAbsolutePath(), group.get(0).path);
			assertFalse(group.get(0).duplicate);
			for(DuplicateFilesScanTask.DuplicatedFileInfo copy : group.subList(1, group.size()))
			{
				assertTrue(copy.path, copy.duplicate);
			}
			headers.add(((TextView)item(activity, position).findViewById(R.id.title)).getText().toString());
			// Steps to the next header: one for this header plus one per file, so the headers sit
			// at 0 and 4, or at 0 and 7.
			position += 1 + group.size();
		}
		// 3 photos plus 6 videos; the text file and the two empty images are left out of both
		// groups.
		assertEquals(9, groups.get(0).size() + groups.get(1).size());
		assertTrue(headers.contains(activity.getString(R.string.duplicates_found_x, 3)));
		assertTrue(headers.contains(activity.getString(R.string.duplicates_found_x, 6)));
		// Every copy except the first is selected: 2 photo copies of 7 bytes plus 5 video copies
		// of 8 bytes, 54 bytes.
		assertEquals(selected(activity, 2 * 7 + 5 * 8), status(activity).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_sta_btn).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lightProgressBar).getVisibility());
	}

	@Test
	public void equalSizeOrNameWithOtherContentIsNoDuplicate() throws Exception
	{
		// b.jpg has the same size as a.jpg but other bytes, and sub/a.jpg has the same name but
		// other content.
		write("a.jpg", "photo-A");
		write("sub/b.jpg", "photo-B");
		write("sub/a.jpg", "photo-C");
		DuplicatedFilesCleanActivity activity = scan();
		assertTrue(activity.mAdapter.getGroups().isEmpty());
		// With no groups, the screen shows the empty message and icon in place of the list and the
		// remove button.
		assertEquals(activity.getString(R.string.no_duplicated_files_found), status(activity).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_icon).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rv_cover_list).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.remove_sta_btn).getVisibility());
	}

	@Test
	public void groupsExpandCellsToggleAndMenuSelects() throws Exception
	{
		write("a.jpg", "photo-A");
		write("sub/b.jpg", "photo-A");
		write("sub/c.png", "photo-A");
		write("v.mp4", "video-VV");
		write("sub/v.avi", "video-VV");
		DuplicatedFilesCleanActivity activity = scan();
		DuplicateFilesAdapter adapter = activity.mAdapter;
		// Two headers plus 3 photos and 2 videos give 7 positions while both groups are expanded.
		assertEquals(7, adapter.getItemCount());
		// a header takes the whole row, a cell a third of it
		assertTrue(item(activity, 0).getWidth() > 2 * item(activity, 1).getWidth());

		// A tap on a header collapses its group, which leaves that header plus the other group's
		// header and files.
		item(activity, 0).performClick();
		assertFalse(adapter.isGroupExpanded(0));
		int rest = adapter.getGroups().get(1).size();
		assertEquals(2 + rest, adapter.getItemCount());
		// Position 1 is now the second group's header, which carries a title view.
		assertNotNull(item(activity, 1).findViewById(R.id.title));
		item(activity, 0).performClick();
		assertTrue(adapter.isGroupExpanded(0));
		assertEquals(7, adapter.getItemCount());

		DuplicateFilesScanTask.DuplicatedFileInfo second = adapter.getGroups().get(0).get(1);
		assertTrue(second.duplicate);
		// Position 2 holds the second file of group 0, because its first file is at position 1.
		item(activity, 2).performClick();
		assertFalse(second.duplicate);
		assertEquals(View.INVISIBLE, item(activity, 2).findViewById(R.id.checked).getVisibility());
		// Unticking that copy takes its size off the 22 bytes selected by default, which are two
		// photo copies and one video copy.
		assertEquals(selected(activity, 7 + 7 + 8 - second.size), status(activity).getText().toString());
		item(activity, 2).performClick();
		assertTrue(second.duplicate);
		assertEquals(View.VISIBLE, item(activity, 2).findViewById(R.id.checked).getVisibility());

		// a partial selection offers both
		Menu menu = menu(activity);
		assertTrue(menu.findItem(R.id.action_select_all) != null && menu.findItem(R.id.action_deselect_all) != null);
		chooseMenu(activity, R.id.action_select_all);
		assertTrue(adapter.isAllSelected());
		// Select all includes the first copies too: 3 photos of 7 bytes plus 2 videos of 8 bytes,
		// 37 bytes.
		assertEquals(selected(activity, 3 * 7 + 2 * 8), status(activity).getText().toString());
		// With everything selected the menu drops select all, and deselect all disappears in the
		// same way once nothing is selected.
		assertNull(menu(activity).findItem(R.id.action_select_all));
		chooseMenu(activity, R.id.action_deselect_all);
		assertTrue(adapter.isNoneSelected());
		assertEquals(selected(activity, 0), status(activity).getText().toString());
		assertNull(menu(activity).findItem(R.id.action_deselect_all));
		// Returns to the default selection of every file except the first in each group.
		chooseMenu(activity, R.id.action_select_all_except_first);
		for(List<DuplicateFilesScanTask.DuplicatedFileInfo> group : adapter.getGroups())
		{
			for(int i = 0; i < group.size(); i++)
			{
				assertEquals(i > 0, group.get(i).duplicate);
			}
		}
		assertEquals(selected(activity, 7 + 7 + 8), status(activity).getText().toString());
	}

	@Test
	public void deleteRemovesTheSelectedFilesOnly() throws Exception
	{
		File first = write("a.jpg", "photo-A");
		File copy = write("sub/b.jpg", "photo-A");
		File copy2 = write("sub/c.jpg", "photo-A");
		File copy3 = write("sub/d.jpg", "photo-A");
		File video = write("v.mp4", "video-VV");
		File videoCopy = write("sub/v.avi", "video-VV");
		DuplicatedFilesCleanActivity activity = scan();

		// With nothing selected, pressing remove only shows a snackbar, and mState stays at 1.
		chooseMenu(activity, R.id.action_deselect_all);
		activity.findViewById(R.id.remove_sta_btn).performClick();
		idle();
		assertEquals(activity.getString(R.string.not_enough_files_selected)
				, ((TextView)activity.findViewById(R.id.snackbar_text)).getText().toString());
		assertEquals(1, activity.mState);

		chooseMenu(activity, R.id.action_select_all_except_first);
		// the video's copy is tapped off, so it stays
		List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups = activity.mAdapter.getGroups();
		// Finds the video copy: if group 0 is the video pair, its copy is at 2; otherwise the four
		// photos take positions 1 to 4, the video header 5, the kept first video 6 and the copy 7.
		item(activity, groups.get(0).size() == 2 ? 2 : 7).performClick();
		// Drops the scan's status lines so that only the deletion's progress is checked below.
		statusTexts.clear();
		activity.findViewById(R.id.remove_sta_btn).performClick();
		// Right after the press, before any background work has run, the screen has switched to
		// its cleaning view.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lightProgressBar).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rv_cover_list).getVisibility());
		assertEquals(activity.getString(R.string.touch_cleaner_status_title_cleaning), activity.mCollapsingToolbar.getTitle());
		// Waits until mState moves off 2, after which the files and the status line are final.
		waitFor(() -> activity.mState != 2);

		assertTrue(first.exists() && video.exists() && videoCopy.exists());
		assertFalse(copy.exists() || copy2.exists() || copy3.exists());
		// progress names the files being deleted
		assertTrue(statusTexts.toString(), statusTexts.stream().anyMatch(text -> text.startsWith(View.VISIBLE + copy.getParent())));
		// The freed size is the three deleted photo copies, 3 × 7 = 21 bytes.
		assertEquals(activity.getString(R.string.cleaned_up_overview, ImageUtils.formatSize(21)), status(activity).getText().toString());
		assertEquals(activity.getString(R.string.activity_label_complete), activity.mCollapsingToolbar.getTitle());
	}

	@Test
	public void copyThatCannotBeDeletedStaysListedAndSelected() throws Exception
	{
		write("a.jpg", "photo-A");
		File copy = write("sub/b.jpg", "photo-A");
		File locked = write("sub/c.jpg", "photo-A");
		DuplicatedFilesCleanActivity activity = scan();
		// c.jpg becomes a folder with a file in it, which delete() refuses.
		assertTrue(locked.delete() && new File(locked, "x").mkdirs());
		activity.findViewById(R.id.remove_sta_btn).performClick();
		waitFor(() -> activity.mState != 2);

		assertFalse(copy.exists());
		// mState ends at 4 here, while the complete delete in
		// rotationWhileDeletingKeepsTheFreedSize ends at 3.
		assertEquals(4, activity.mState);
		assertEquals(1, activity.mAdapter.getGroups().size());
		// The path that could not be deleted is listed first in the one remaining group, and its 7
		// bytes still count as selected.
		assertEquals(locked.getAbsolutePath(), activity.mAdapter.getGroups().get(0).get(0).path);
		assertEquals(selected(activity, 7), status(activity).getText().toString());
	}

	@Test
	public void screenOpenedAgainKeepsItsScanWhenTheOldOneEnds() throws Exception
	{
		// An executor that drops every runnable keeps both screens' scans from running, so the
		// first screen's task is still pending when the second screen is built.
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		Robolectric.buildActivity(DuplicatedFilesCleanActivity.class).setup();
		// The first screen's scan is cancelled by the second, and its end reaches the first screen.
		DuplicatedFilesCleanActivity a = Robolectric.buildActivity(DuplicatedFilesCleanActivity.class).setup().get();
		// Restores the normal executor so that later tasks run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Read before the negative button is pressed; the press must cancel this task while the
		// screen stays open.
		DuplicateFilesScanTask task = DuplicatedFilesCleanActivity.scanTask;
		// Lets the end of the cancelled first scan be delivered; the second screen must not react
		// to it by closing.
		idle();
		a.findViewById(R.id.btn_negative).performClick();
		assertFalse(a.isFinishing());
		assertTrue(task.isCancelled());
	}

	@Test
	public void restoredAfterTheProcessDiedScansAgain() throws Exception
	{
		write("a.jpg", "photo-A");
		write("sub/b.jpg", "photo-A");
		// Killed while scanning: the static tasks went with the process.
		DuplicatedFilesCleanActivity.scanTask = null;
		DuplicatedFilesCleanActivity.deleteTask = null;
		Bundle saved = new Bundle();
		// Restored with state 0, so the new screen has no task to reattach to and must start a
		// scan itself.
		saved.putInt("state", 0);
		DuplicatedFilesCleanActivity a = Robolectric.buildActivity(DuplicatedFilesCleanActivity.class).setup(saved).get();
		waitFor(() -> a.mState != 0);
		assertEquals(1, a.mAdapter.getGroups().size());
	}

	@Test
	public void rotationWhileDeletingKeepsTheFreedSize() throws Exception
	{
		write("a.jpg", "photo-A");
		File copy = write("sub/b.jpg", "photo-A");
		ActivityController<DuplicatedFilesCleanActivity> screen = Robolectric.buildActivity(DuplicatedFilesCleanActivity.class).setup();
		waitFor(() -> screen.get().mState != 0);
		List<Runnable> pending = new ArrayList<>();
		// Collects the delete task's runnable instead of running it, so the deletion starts only
		// after the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		screen.get().findViewById(R.id.remove_sta_btn).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// recreate() destroys the screen and builds a new one from its saved state, as a rotation
		// does.
		DuplicatedFilesCleanActivity a = screen.recreate().get();
		// The deletion now runs, and its results are delivered to the recreated screen.
		pending.get(0).run();
		waitFor(() -> a.mState == 3);
		assertFalse(copy.exists());
		// The freed size, 7 bytes for the one photo copy, is still shown after the recreation.
		assertEquals(a.getString(R.string.cleaned_up_overview, ImageUtils.formatSize(7)), status(a).getText().toString());
	}
}
