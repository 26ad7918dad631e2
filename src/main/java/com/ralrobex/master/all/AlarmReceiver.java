/*
 * Bridges the system alarm to the app's local broadcasts. createAlarmIntent builds the
 * PendingIntent that PhoneCleanerApplication hands to AlarmManager. When that alarm fires,
 * onReceive re-sends it as the local ALARM action, which ActionReceiver turns into scheduleAlarm.
 */
package com.ralrobex.master.all;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AlarmReceiver extends BroadcastReceiver
{
	public static PendingIntent createAlarmIntent(Context context)
	{
		Intent intent = new Intent("android.intent.action.NOTIFY");
		// The explicit class makes the system deliver this broadcast to AlarmReceiver itself, so
		// onReceive sees the NOTIFY action it checks for.
		intent.setClass(context.getApplicationContext(), AlarmReceiver.class);
		return PendingIntent.getBroadcast(context.getApplicationContext(), 0,
				intent, 0);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if("android.intent.action.NOTIFY".equals(intent.getAction()))
		{
			Intent broadcastIntent = new Intent("com.ralrobex.master.all.ALARM");
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		}
	}
}
