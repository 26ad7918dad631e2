/*
 * Owns the periodic clean-up reminder and the app-wide setup. onCreate registers an ActionReceiver
 * for MAIN_ENTER, MAIN_EXIT and ALARM on the local broadcast manager, creates the notification
 * channel and arms the first alarm. While MainActivity is open its MAIN_ENTER broadcast has
 * cancelled the alarm and notification; MAIN_EXIT arms the alarm one interval ahead. Each firing
 * arrives through AlarmReceiver as ALARM, may post a notification and then arms the next alarm.
 * Every path sets and cancels the same alarmIntent, so a new alarm replaces the pending one.
 */
package com.ralrobex.master.all;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennovan.commonresource.commonutils.CommonUtilities;

import org.opencv.android.OpenCVLoader;

public class PhoneCleanerApplication extends Application
{
	//变量
	public static boolean analysisReady;

	/**
	 * Created once in onCreate and reused for every set and cancel, so AlarmManager treats every
	 * call as being about the same alarm.
	 */
	PendingIntent alarmIntent;
	/**
	 * Static and written only by updateAlarmInterval; scheduleAlarm reuses whatever value the last
	 * rescheduleOnExit computed.
	 */
	private static long alarmIntervalMillis;
	/////////////////////////////////////////////////////////////////////////

	static
	{
		// Loaded in the static initializer, before onCreate runs. A load failure is swallowed.
		loadNativeLibrary("app_analyse");
	}

	private static void loadNativeLibrary(String libName)
	{
		try
		{
			System.loadLibrary(libName);
		}
		catch(UnsatisfiedLinkError ule)
		{
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		alarmIntent = AlarmReceiver.createAlarmIntent(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralrobex.master.all.MAIN_ENTER");
		filter.addAction("com.ralrobex.master.all.MAIN_EXIT");
		filter.addAction("com.ralrobex.master.all.ALARM");
		LocalBroadcastManager.getInstance(this).registerReceiver(new ActionReceiver(this), filter);

		ensureNotificationChannel();
		// The first alarm, set without posting a notification; it also reads alarmIntervalMillis.
		rescheduleOnExit();

		// The blurry-images scan uses OpenCV without loading it.
		OpenCVLoader.initDebug();
	}

	/**
	 * Options 0..4 remind every 1..5 days; 5 ("don't remind me") sets no alarm.
	 */
	void updateAlarmInterval()
	{
		// The 24L makes the product a long. For example, option 2 gives 3 * 86,400,000 =
		// 259,200,000 ms, which is three days.
		alarmIntervalMillis = (AppPrefs.getNotificationOptions(this) + 1) * 24L * 60 * 60 * 1000;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	private void showNotification(String msg)
	{
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_view);

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// MainActivity.onCreate turns this extra into an immediate junk clean when the
		// notification is tapped.
		notificationIntent.putExtra("scan_now", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		String tickerText = getResources().getString(R.string.notification_ticker);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this
				, Integer.valueOf(1595673).toString());
		builder.setAutoCancel(true);
		builder.setTicker(tickerText);
		builder.setSmallIcon(R.drawable.ic_logo);
		builder.setContentIntent(contentIntent);

		contentView.setTextViewText(R.id.notificationTitle, msg);
		builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
		builder.setCustomContentView(contentView);

		Notification notification = builder.build();

		NotificationManager notificationManager =
				(NotificationManager)getSystemService(
						Context.NOTIFICATION_SERVICE);

		// Id 256 is the same id that cancelAlarm removes when the main screen opens.
		notificationManager.notify(256, notification);
	}

	void scheduleAlarm()
	{
		long firstTime = System.currentTimeMillis();
		// The next firing is set one interval after this call, measured before the notification
		// work.
		firstTime += alarmIntervalMillis;

		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		try
		{
			am.cancel(alarmIntent);
		}
		catch(Throwable e)
		{
		}

		try
		{
			// AppPrefs decides whether to post. When it does, the text receives the option plus
			// one, the number of days, and the post time is saved. Any failure is printed, and the
			// alarm is still re-armed below.
			boolean show = AppPrefs.shouldShowNotification(PhoneCleanerApplication.this);
			if(show)
			{
				ensureNotificationChannel();
				String notificationTitle = getResources().getString(R.string.notification_text
						, (AppPrefs.getNotificationOptions(PhoneCleanerApplication.this)+1));
				showNotification(notificationTitle);
				AppPrefs.setLastShowNotificationTime(PhoneCleanerApplication.this
						, System.currentTimeMillis());
			}
		}
		catch(Throwable e) {
			System.out.println(e);
		}

		// This check runs after the notification, so with option 5 a firing can still notify but
		// arms no further alarm.
		int notificationOptions = AppPrefs.getNotificationOptions(PhoneCleanerApplication.this);
		// 5: "don't remind me"
		if(5 == notificationOptions)
		{
			return;
		}

		// Android 10 and later use an exact alarm that wakes the device; older versions use an
		// inexact alarm that does not wake it.
		if(CommonUtilities.isAndroid10OrLater())
		{
			am.setExact(AlarmManager.RTC_WAKEUP, firstTime, alarmIntent);
		}
		else
		{
			am.set(AlarmManager.RTC, firstTime, alarmIntent);
		}
	}

	void ensureNotificationChannel()
	{
		// Channels exist only from Oreo on. The call is repeated from scheduleAlarm with the same
		// id, and any error is ignored.
		if(CommonUtilities.isOreoOrLater())
		{
			try
			{
				NotificationManager mNotificationManager =
						(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

				CharSequence name = getString(R.string.app_name);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel mChannel = new NotificationChannel(Integer.valueOf(1595673).toString()
						, name, importance);

				mChannel.setShowBadge(false);
				mNotificationManager.createNotificationChannel(mChannel);
			}
			catch(Exception e)
			{

			}
		}
	}

	void cancelAlarm()
	{
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		try
		{
			// The alarm cancel and the notification cancel share one try block, so if the first
			// throws, the notification stays posted.
			am.cancel(alarmIntent);

			NotificationManager notificationManager =
					(NotificationManager)getSystemService(
							Context.NOTIFICATION_SERVICE);

			notificationManager.cancel(256);
		}
		catch(Throwable e)
		{
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	void rescheduleOnExit()
	{
		// Same rescheduling as scheduleAlarm, without posting a notification. The interval is read
		// again, so a change made in SettingsActivity takes effect when the main screen is left.
		updateAlarmInterval();
		int notificationOptions = AppPrefs.getNotificationOptions(PhoneCleanerApplication.this);
		// 5: "don't remind me"
		if(5 == notificationOptions)
		{
			return;
		}

		long firstTime = System.currentTimeMillis();
		firstTime += alarmIntervalMillis;

		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		try
		{
			am.cancel(alarmIntent);
		}
		catch(Throwable e)
		{
		}

		if(CommonUtilities.isAndroid10OrLater())
		{
			am.setExact(AlarmManager.RTC_WAKEUP, firstTime, alarmIntent);
		}
		else
		{
			am.set(AlarmManager.RTC, firstTime, alarmIntent);
		}
	}
}
