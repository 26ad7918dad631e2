/*
 * Follows the reminder cycle from start to finish. The application arms an alarm at startup, and
 * firing that alarm posts notification 256 and re-arms. The home screen cancels both the alarm and
 * the notification while it is shown and re-arms when it is destroyed. Tapping the notification
 * reopens the home screen, which then starts junk clean. With option 5, neither leaving the screen
 * nor an alarm that is still due sets a new alarm or posts a notification. The order of the steps
 * matters, because each one relies on the alarm and notification state the previous step left.
 */
package com.ralrobex.master.all;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrobex.master.all.junkcleaner.JunkCleanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void alarmPostsNotificationAndHomeScreenPausesReminders()
	{
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Only the total is set. The home screen built later needs memory info to show its gauge.
		info.totalMem = 4L << 30;
		shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));

		// The application sets the first alarm: the default option 2 is every 3 days.
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// Exactly one alarm exists before any activity has run, so it must have been set at
		// application start.
		assertEquals(1, scheduled.size());
		// The option 2 interval is 3 days, checked to within one minute of the test's own clock.
		assertEquals(3 * DAY, scheduled.get(0).triggerAtTime - System.currentTimeMillis(), 60000);
		// Firing the alarm delivers its intent to the receiver, and the idle lets the posting work
		// finish.
		alarms.fireAlarm(scheduled.get(0));
		shadowOf(Looper.getMainLooper()).idle();

		Notification notification = notifications.getNotification(256);
		assertNotNull(notification);
		// The notification uses custom RemoteViews, so they are inflated into a throwaway parent
		// to read the title.
		TextView title = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notificationTitle);
		assertEquals(app.getString(R.string.notification_text, 3), title.getText().toString());
		// The fired alarm has been replaced by the next one rather than added to, so there is
		// still exactly one.
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The home screen cancels alarm and notification; leaving it re-arms.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notifications.getNotification(256));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// The controller is taken through pause, stop and destroy, and only then is the alarm
		// re-armed.
		home.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Tapping the notification opens the home screen, which starts the junk clean.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The saved intent is the one the notification's PendingIntent wraps.
		home = Robolectric.buildActivity(MainActivity.class, tap).setup();
		assertEquals(JunkCleanActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());

		// "Don't remind me": leaving the home screen sets no alarm, and an alarm still due sets none.
		AppPrefs.setNotificationOptions(app, 5);
		home.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// The receiver is called directly with the NOTIFY action, standing in for a pending alarm
		// that fires after the user opted out.
		new AlarmReceiver().onReceive(app, new Intent("android.intent.action.NOTIFY"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
