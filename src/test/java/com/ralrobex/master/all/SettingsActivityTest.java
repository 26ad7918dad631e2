/*
 * Opens the settings screen and changes each threshold by dragging the seek bar in its dialog. The
 * value is read from AppPrefs while the finger is still down, the dialog's OK is pressed, and the
 * row's summary is compared with the new value. It also picks two options from the six-item
 * reminder-interval list. The drag helper depends on a real layout width, which the 411 dp by 2000
 * dp qualifiers provide.
 */
package com.ralrobex.master.all;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SettingsActivityTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	private SettingsActivity settings;

	private String summary(int id)
	{
		// This is the text of a row's summary TextView.
		return ((TextView)settings.findViewById(id)).getText().toString();
	}

	/** Opens a threshold's dialog, drags its seek bar to one end, checks the saved value, presses OK. */
	private void drag(int row, String tag, boolean toEnd, Runnable whileDragged)
	{
		// The row click shows a tagged dialog fragment. The idle commits it so that the tag lookup
		// finds it.
		settings.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = ((DialogFragment)settings.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
				.getWindow().getDecorView();
		View bar = dialog.findViewById(R.id.seek_bar);
		// A zero width would place both ends of the drag at x 0, and the test would prove nothing.
		assertTrue(bar.getWidth() > 0);
		float x = toEnd ? bar.getWidth() : 0;
		long t = SystemClock.uptimeMillis();
		// The finger goes down at mid-bar and moves to the chosen end at y 10. The check runs
		// before ACTION_UP, so the value must already be saved while the bar moves.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
		whileDragged.run();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 10, 0));
		// The neutral button is the dialog's OK, and the idle lets the summary refresh afterwards.
		dialog.findViewById(R.id.alert_btn_neutral).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void thresholdsAndIntervalAreSavedAndShown()
	{
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The defaults are 100MB for big files and option 2, a 3-day interval.
		assertEquals("100MB", summary(R.id.summary_big_files_threshold));
		assertEquals(settings.getString(R.string.label_notification, 3), summary(R.id.summary_clean_interval));

		// The right end of the big-files bar is 512 MB and the left end is 10 MB.
		drag(R.id.setting_big_files_threshold, "big_files_threshold_dlg", true
				, () -> assertEquals(512, AppPrefs.getBigFilesThreshold(app)));
		assertEquals("512MB", summary(R.id.summary_big_files_threshold));
		drag(R.id.setting_big_files_threshold, "big_files_threshold_dlg", false
				, () -> assertEquals(10, AppPrefs.getBigFilesThreshold(app)));
		assertEquals("10MB", summary(R.id.summary_big_files_threshold));
		// The blurry threshold reaches 10.0 at its right end, and the similar threshold reaches
		// 1.0 at its left end. Both summaries use one decimal place.
		drag(R.id.setting_blurry_images_threshold, "blurry_images_threshold_dlg", true
				, () -> assertEquals(10f, AppPrefs.getBlurImagesThreshold(app), 0));
		assertEquals(String.format("%1$.1f", 10f), summary(R.id.summary_blurry_images_threshold));
		drag(R.id.setting_similar_images_threshold, "similar_images_threshold_dlg", false
				, () -> assertEquals(1f, AppPrefs.getSimilarImagesThreshold(app), 0));
		assertEquals(String.format("%1$.1f", 1f), summary(R.id.summary_similar_images_threshold));

		settings.findViewById(R.id.setting_clean_interval).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// There are six interval options, and option 2 is checked by default.
		assertEquals(6, dialog.getListView().getCount());
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		// Item 5 is "don't remind me".
		shadowOf(dialog).clickOnItem(5);
		assertEquals(5, AppPrefs.getNotificationOptions(app));
		assertEquals(settings.getString(R.string.dont_remind_me), summary(R.id.summary_clean_interval));
		settings.findViewById(R.id.setting_clean_interval).performClick();
		// Item 0 shows an interval of 1 day, which is option + 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(settings.getString(R.string.label_notification, 1), summary(R.id.summary_clean_interval));
	}
}
