/*
 * Drives SelDirActivity and SelFileActivity through Robolectric: each is started with an intent
 * naming a result class plus optional string extras, its list rows are read and tapped by their
 * visible names, and the finished activity's result intent is checked. The helpers rows and tap
 * share the listId and textId fields, so each test sets them first to match its selector's layout.
 * Folder and file trees are built under Robolectric's external storage and app files directories.
 * The file selector test also registers two storage volumes on the shadow StorageManager.
 */
package com.rennovan.commonresource.customdialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

/** The folder and file selectors, started by intent as a caller does; the choice comes back as the "path" extra. */
@RunWith(RobolectricTestRunner.class)
public class SelectorsTest
{
	/**
	 * Ids of the list view and of the label inside each row; the two selectors use different ids,
	 * so each test sets both before any helper runs.
	 */
	private int listId, textId;

	private List<String> rows(Activity activity)
	{
		ListView list = activity.findViewById(listId);
		List<String> names = new ArrayList<>();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Each row view is built fresh with no convertView and its label read, giving the
			// names in adapter order, ".." included.
			names.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return names;
	}

	private void tap(Activity activity, String... names)
	{
		for(String name : names)
		{
			// The position is looked up again for every name, because each tap can change the
			// folder and so the list; a name not shown fails the test with that name as the
			// message.
			int position = rows(activity).indexOf(name);
			assertTrue(name, position >= 0);
			((ListView)activity.findViewById(listId)).performItemClick(null, position, position);
		}
	}

	private static Activity start(Class<? extends Activity> selector, String... extras)
	{
		// The result class is the plain Activity class, which result() later expects as the target
		// of the returned intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), selector).putExtra("result_class_name", Activity.class.getName());
		// Extras come as key, value pairs; a key with no value makes extras[i + 1] throw.
		for(int i = 0; i < extras.length; i += 2)
		{
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// setup() takes the activity through create, start and resume, so its list is filled
		// before the test reads it.
		return Robolectric.buildActivity(selector, intent).setup().get();
	}

	private static String result(Activity activity)
	{
		// A choice counts only if the selector finished itself with RESULT_OK; the returned path
		// is the "path" extra.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Activity.class.getName(), shadowOf(activity).getResultIntent().getComponent().getClassName());
		return shadowOf(activity).getResultIntent().getStringExtra("path");
	}

	@Test
	public void selDirBrowsesFoldersAndReturnsThePath() throws Exception
	{
		listId = R.id.list;
		textId = R.id.item_name;
		File root = Environment.getExternalStorageDirectory();
		File start = new File(root, "Music");
		// The file a.mp3 sits beside the folders so the listing can be shown to leave files out in
		// folder mode.
		assertTrue(new File(start, "Rock/Old").mkdirs() && new File(start, "Jazz").mkdir() && new File(start, "a.mp3").createNewFile());

		// Folder mode: the start folder's subfolders (no files), into one and back up past it.
		Activity activity = start(SelDirActivity.class, "default_folder", start.getPath());
		TextView path = activity.findViewById(R.id.path);
		assertEquals(start.getPath(), path.getText().toString());
		// After "..", folders come sorted by name (Jazz before Rock) and a.mp3 is absent.
		assertEquals(Arrays.asList("..", "Jazz", "Rock"), rows(activity));
		tap(activity, "Rock");
		assertEquals(Arrays.asList("..", "Old"), rows(activity));
		// Two ".." taps go Rock, then Music, then the storage root, where no ".." row is offered.
		tap(activity, "..", "..");
		assertEquals(root.getPath(), path.getText().toString());
		assertFalse(rows(activity).contains(".."));
		tap(activity, "Music");
		activity.findViewById(R.id.bt_ok).performClick();
		assertEquals(start.getPath(), result(activity));

		// File mode: an empty name is refused with its message; a name is joined to the folder.
		activity = start(SelDirActivity.class, "default_folder", start.getPath(), "default_name", "list.txt");
		EditText name = activity.findViewById(R.id.name);
		assertEquals("list.txt", name.getText().toString());
		// With the name emptied, OK must leave the activity open and show the need_to_set_filename
		// toast.
		name.setText("");
		activity.findViewById(R.id.bt_ok).performClick();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.need_to_set_filename), ShadowToast.getTextOfLatestToast());
		name.setText("songs.m3u");
		// Entering Jazz first makes the result Music/Jazz/songs.m3u rather than Music/songs.m3u.
		tap(activity, "Jazz");
		activity.findViewById(R.id.bt_ok).performClick();
		assertEquals(new File(start, "Jazz/songs.m3u").getPath(), result(activity));
	}

	@Test
	public void selFileListsStoragesThenFoldersAndReturnsTheFile() throws Exception
	{
		listId = R.id.file_list;
		textId = R.id.name;
		File internal = Environment.getExternalStorageDirectory();
		// The second volume lives under the app's files directory, a tree apart from external
		// storage.
		File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
		assertTrue(new File(internal, "Docs").mkdirs() && new File(card, "Photos").mkdirs());
		for(File file : new File[]{new File(internal, "Docs/a.txt"), new File(internal, "Docs/b.pdf"), new File(card, "Photos/c.txt")})
		{
			assertTrue(file.createNewFile());
		}
		StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		// One primary volume and one removable volume, both mounted and owned by this process's
		// user.
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("internal", internal, "Internal", Process.myUserHandle()
				, Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "My card", Process.myUserHandle()
				, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		// Each root gets StatFs figures of 100 blocks, 50 free and 50 available.
		ShadowStatFs.registerStats(internal, 100, 50, 50);
		ShadowStatFs.registerStats(card, 100, 50, 50);

		Activity activity = start(SelFileActivity.class, "file_ext_filter", "txt");
		TextView path = activity.findViewById(R.id.txt_path);
		String storages = activity.getString(R.string.internal_storages);
		// The primary volume is listed under the internal_storages string, not its "Internal"
		// description; the card under its description.
		assertEquals(Arrays.asList(storages, "My card"), rows(activity));
		tap(activity, storages, "Docs");
		assertEquals(new File(internal, "Docs").getPath(), path.getText().toString());
		// With the txt filter, a.txt shows and b.pdf does not.
		assertEquals(Arrays.asList("..", "a.txt"), rows(activity));
		// From Docs, two ".." taps reach the volume root and then the storage list, where My card
		// is chosen.
		tap(activity, "..", "..", "My card", "Photos");
		assertEquals(new File(card, "Photos").getPath(), path.getText().toString());
		// Entering folders does not finish the activity; only tapping a file does.
		assertFalse(activity.isFinishing());
		tap(activity, "c.txt");
		assertEquals(new File(card, "Photos/c.txt").getPath(), result(activity));

		// A storage that went away after it was listed: the choice is refused with its message.
		activity = start(SelFileActivity.class);
		((SelFileActivity)activity).adapter.storageVolumes.clear();
		// The storage list was emptied after the rows were shown, so the tapped row matches no
		// volume: the invalid_selection toast shows and the activity stays open.
		tap(activity, "My card");
		assertEquals(activity.getString(R.string.invalid_selection), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// Started at a folder that is no storage's path, ".." goes up to "/" and from there to the storage list.
		activity = start(SelFileActivity.class, "init_file_folder", internal.getParent());
		// Starting from the internal root's parent, ".." is tapped until the path reads "/"; one
		// more tap leaves the file tree for the storage list.
		while(!"/".equals(((TextView)activity.findViewById(R.id.txt_path)).getText().toString()))
		{
			tap(activity, "..");
		}
		tap(activity, "..");
		assertEquals(Arrays.asList(storages, "My card"), rows(activity));
	}
}
