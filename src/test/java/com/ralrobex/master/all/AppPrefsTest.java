/*
 * Checks each time window kept in AppPrefs by driving a setter and a due predicate through the
 * shared window helper. The helper starts from a due state, sets the last time just inside and
 * just outside the window, and finally sets it one hour in the future. A future time also counts
 * as due, so the next call on the same predicate starts due again; this is why the calls within a
 * test can be chained. The flag PhoneCleanerApplication.analysisReady is static and shortens the
 * notification windows, so it is reset after every test.
 */
package com.ralrobex.master.all;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

/** The time windows behind the due gauges, the promos and the reminder. */
@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest
{
	/**
	 * Milliseconds in a minute, an hour and a day.
	 */
	private static final long MIN = 60 * 1000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		// The flag is static and outlives the test, so leaving it true would shrink the windows in
		// whatever test runs next.
		PhoneCleanerApplication.analysisReady = false;
	}

	/**
	 * The margin is a minute, or a quarter of the window if that is smaller. For a DAY window,
	 * 60000 ms is added or taken off. For a 1-minute window the margin is 15000 ms, so the stamps
	 * sit 45 s and 75 s in the past.
	 */
	private void window(BiConsumer<Context, Long> set, Predicate<Context> due, long window)
	{
		long now = System.currentTimeMillis(), margin = Math.min(MIN, window / 4);
		// This is a precondition: the predicate must already be due, either because its time was
		// never set or because an earlier call left it in the future.
		assertTrue(due.test(ctx)); // never done
		set.accept(ctx, now - window + margin);
		assertFalse(due.test(ctx));
		set.accept(ctx, now - window - margin);
		assertTrue(due.test(ctx));
		// A stamp later than now counts as due, so a clock that was moved back cannot hold a
		// prompt off indefinitely.
		set.accept(ctx, now + HOUR); // the clock was set back
		assertTrue(due.test(ctx));
	}

	@Test
	public void promptWindows()
	{
		window(AppPrefs::setLastJunkCleanTime, AppPrefs::shouldPromptJunkClean, DAY);
		// The boost-check and boost prompts read the same last-boost time with different windows.
		// The 5-minute window that follows starts due only because this call leaves that time an
		// hour ahead.
		window(AppPrefs::setLastBoostTime, AppPrefs::shouldPromptBoostCheck, 6 * HOUR);
		window(AppPrefs::setLastBoostTime, AppPrefs::shouldPromptBoost, 5 * MIN);
		window(AppPrefs::setLastAppsAnalyzeTime, AppPrefs::shouldPromptAppsAnalyze, 7 * DAY);
		window(AppPrefs::setLastBigFilesCleanTime, AppPrefs::shouldPromptBigFilesClean, 3 * DAY);
		window(AppPrefs::setLastBlurryImagesCleanTime, AppPrefs::shouldPromptBlurryImagesClean, 7 * HOUR);
		window(AppPrefs::setLastDuplicatedFilesCleanTime, AppPrefs::shouldPromptDuplicatedFilesClean, DAY);
		window(AppPrefs::setLastSimilarImagesCleanTime, AppPrefs::shouldPromptSimilarImagesClean, 7 * DAY);
		window(AppPrefs::setLastRatePromptTime, AppPrefs::shouldPromptRate, 3 * HOUR);
		// Never-prompt overrides the window, even though the last call left the rate time in the
		// future, which would otherwise count as due.
		AppPrefs.setNeverPromptRate(ctx, true);
		assertFalse(AppPrefs.shouldPromptRate(ctx));
	}

	@Test
	public void notificationWindows()
	{
		// Option 9 is out of range and reads back as 2, the default.
		AppPrefs.setNotificationOptions(ctx, 9);
		assertEquals(2, AppPrefs.getNotificationOptions(ctx));
		// Notification needs all three windows open at once. Each call closes only its own window,
		// and the one before it has left its stamp in the future, so that stamp still counts as
		// due.
		window(AppPrefs::setLastEnterMainTime, AppPrefs::shouldShowNotification, 15 * MIN);
		window(AppPrefs::setLastShowNotificationTime, AppPrefs::shouldShowNotification, 6 * HOUR);
		// The junk window is the reminder interval: option + 1 days.
		AppPrefs.setNotificationOptions(ctx, 4);
		window(AppPrefs::setLastJunkCleanTime, AppPrefs::shouldShowNotification, 5 * DAY);
		// Option 5 never comes due, even with every stamp in the future.
		AppPrefs.setNotificationOptions(ctx, 5);
		assertFalse(AppPrefs.shouldShowNotification(ctx));

		// While an analysis is ready the windows shrink to 1 minute, 2 minutes and 30 minutes.
		AppPrefs.setNotificationOptions(ctx, 0);
		// This is the static flag that tearDown clears again.
		PhoneCleanerApplication.analysisReady = true;
		window(AppPrefs::setLastEnterMainTime, AppPrefs::shouldShowNotification, MIN);
		window(AppPrefs::setLastShowNotificationTime, AppPrefs::shouldShowNotification, 2 * MIN);
		window(AppPrefs::setLastJunkCleanTime, AppPrefs::shouldShowNotification, 30 * MIN);
	}
}
