/*
 * Checks that a Glide load of an ApplicationInfo gives back the icon the package manager holds for
 * that package. Two packages are installed in Robolectric's shadow package manager, each with its
 * own bitmap icon. Each ApplicationInfo is then submitted to Glide, and the test pumps the main
 * looper until the load finishes. The bitmap that comes back must be the very object that was
 * installed.
 */
package com.ralrobex.master.all.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 6: Glide loads an ApplicationInfo through the app's GlideModule, AppIconLoaderFactory and AppIconFetcher. */
@RunWith(RobolectricTestRunner.class)
public class AppIconLoaderTest
{
	/**
	 * Running this both before and after the test means neither this test nor the next one gets a
	 * Glide bound to a different application.
	 */
	@Before
	@After
	public void resetGlide()
	{
		// Glide is a static singleton: one built in another test holds that test's application.
		Glide.tearDown();
	}

	@Test
	public void glideLoadOfApplicationInfoGivesEachAppItsOwnIcon() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
		String[] packages = {"com.example.first", "com.example.second"};
		Bitmap[] bitmaps = new Bitmap[packages.length];
		for(int i = 0; i < packages.length; i++)
		{
			PackageInfo info = new PackageInfo();
			info.packageName = packages[i];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = packages[i];
			pm.installPackage(info);
			// The widths 8 and 9 give each package its own bitmap. Because assertSame checks
			// identity, a loader that handed back one cached icon for both packages would fail on
			// the second package.
			bitmaps[i] = Bitmap.createBitmap(8 + i, 8, Bitmap.Config.ARGB_8888);
			pm.setApplicationIcon(packages[i], new BitmapDrawable(context.getResources(), bitmaps[i]));
		}
		// As JunkCleanAdapter binds a row: the ApplicationInfo from the package manager, loaded by Glide.
		for(int i = 0; i < packages.length; i++)
		{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packages[i], 0);
			// submit() returns a future at once, and the result arrives through work posted to the
			// main looper. Under Robolectric that work runs only when the looper is idled, which
			// the loop below does.
			FutureTarget<Drawable> icon = Glide.with(context).load(appInfo).submit();
			// The 10-second deadline bounds the wait. A load that never finishes then fails the
			// isDone assertion instead of blocking forever in get().
			long end = SystemClock.uptimeMillis() + 10_000;
			while(!icon.isDone() && SystemClock.uptimeMillis() < end)
			{
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			assertTrue(icon.isDone());
			// The cast expects Glide to return the installed BitmapDrawable, or a drawable that
			// wraps the same Bitmap object.
			assertSame(bitmaps[i], ((BitmapDrawable)icon.get()).getBitmap());
		}
	}
}
