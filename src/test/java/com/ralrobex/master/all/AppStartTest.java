/*
 * Boots the app through the launcher intent declared for its package and builds that activity with
 * Robolectric. It then reads the storage and memory labels, the seven tool titles, the drawer
 * items and the toolbar's settings item, and prints the labels and titles. Memory info has to be
 * set on the shadow ActivityManager before the activity is built, because the home screen reads it
 * while it is being set up.
 */
package com.ralrobex.master.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and prints its home screen (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AppStartTest
{
	@Test
	public void launcherIntentOpensHomeScreen() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's application class is what Robolectric instantiates here.
		assertTrue(context instanceof PhoneCleanerApplication);
		// A device's memory: Robolectric's ActivityManager reports none until told.
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// The totals are 4 GiB, with 1.5 GiB available (3 × 512 MiB).
		info.totalMem = 4L << 30;
		info.availMem = 3L << 29;
		Shadows.shadowOf((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// A null intent here would mean the manifest declares no launcher activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(launch);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>)Class.forName(launch.getComponent().getClassName());
		// setup() carries the activity through create, start, postCreate, resume and visible, so
		// its views are laid out.
		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

		String storage = ((TextView)home.findViewById(R.id.label_storage)).getText().toString();
		String memory = ((TextView)home.findViewById(R.id.label_memory)).getText().toString();
		// Each gauge label is its string, a newline, and then the sizes in parentheses.
		assertTrue(storage.startsWith(home.getString(R.string.label_storage) + "\n("));
		assertTrue(memory.startsWith(home.getString(R.string.label_memory) + "\n("));
		assertNotNull(home.findViewById(R.id.left_wave));
		assertNotNull(home.findViewById(R.id.right_wave));

		RecyclerView tools = home.findViewById(R.id.tool_view);
		List<String> titles = new ArrayList<>();
		// Only laid-out children are counted. The tall qualifier of 2000 dp lets all seven tiles
		// be bound at once.
		for(int i = 0; i < tools.getChildCount(); i++)
		{
			titles.add(((TextView)tools.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		// The title strings are compared as a set, so the order of the tiles does not matter here.
		assertEquals(7, titles.size());
		for(int id : new int[]{R.string.home_tool_clean_junk, R.string.memory_booster, R.string.apps_mgr
				, R.string.big_files_clean_title, R.string.similar_images_cleaner
				, R.string.dupplicated_files_cleaner, R.string.blurry_images_clean_title})
		{
			assertTrue(titles.contains(home.getString(id)));
		}

		Menu drawer = ((NavigationView)home.findViewById(R.id.nav_view)).getMenu();
		for(int id : new int[]{R.id.nav_share, R.id.nav_about, R.id.nav_feedback, R.id.nav_policy})
		{
			assertNotNull(drawer.findItem(id));
		}
		// The toolbar's menu is filled by work posted to the main looper, so that work is run
		// before the settings item is looked up.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((Toolbar)home.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_settings));

		// The newlines are replaced so that each gauge prints on a single line.
		System.out.println(storage.replace('\n', ' '));
		System.out.println(memory.replace('\n', ' '));
		for(String title : titles)
		{
			System.out.println("  " + title);
		}
	}
}
