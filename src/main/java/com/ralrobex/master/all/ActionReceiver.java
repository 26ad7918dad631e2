/*
 * Routes the three local broadcasts registered by PhoneCleanerApplication to its reminder methods.
 * MAIN_ENTER from MainActivity.onCreate cancels the reminder. MAIN_EXIT from
 * MainActivity.onDestroy re-arms it. ALARM from AlarmReceiver may post the notification and then
 * arms the next alarm. Any other action is ignored.
 */
package com.ralrobex.master.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ActionReceiver extends BroadcastReceiver
{
	final PhoneCleanerApplication application;
	//////////////////////////////////////////////////////////////////////////////

	ActionReceiver(PhoneCleanerApplication application)
	{
		this.application = application;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if("com.ralrobex.master.all.MAIN_ENTER".equals(intent.getAction()))
		{
			application.cancelAlarm();
		}
		else if("com.ralrobex.master.all.MAIN_EXIT".equals(intent.getAction()))
		{
			application.rescheduleOnExit();
		}
		else if("com.ralrobex.master.all.ALARM".equals(intent.getAction()))
		{
			application.scheduleAlarm();
		}
	}
}
