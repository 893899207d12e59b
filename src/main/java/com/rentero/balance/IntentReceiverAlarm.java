/*
 * Handles scheduled-update broadcasts by starting a type 7 account refresh while holding a partial
 * wake lock. setSchedule arms the repeating alarm that sends those broadcasts, once per profile.
 */
package com.rentero.balance;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.format.Time;

import com.bugsense.trace.BugSenseHandler;

public class IntentReceiverAlarm extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// Matches any action that contains the key, not only an exact match.
			if (action.contains(PreferencesKeys.ACTION_SCHEDULED_UPDATE)) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

				PowerManager.WakeLock wl;
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Balance widget");
				// The finally block releases the lock even if constructing the refresh task
				// throws. The lock covers only that constructor call.
				wl.acquire();
				try {
					// refresh type 7: scheduled update
					new AccountRefreshTask(context, 7, 0, true);
				} catch (Exception e) {
					BugSenseHandler.sendException(e);
				} finally {
					wl.release();
				}

			}

		} catch (Exception e) {
			BugSenseHandler.sendException(e);
		}
	}

	/**
	 * ProfileID is the request code, so each profile gets its own PendingIntent. Calling again
	 * with the same id replaces that profile's alarm because of FLAG_UPDATE_CURRENT.
	 */
	public static void setSchedule(Context context, int ProfileID) {
		try {
			AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long period = AlarmManager.INTERVAL_HOUR;
			Intent intent = new Intent(context, IntentReceiverAlarm.class).setAction(PreferencesKeys.ACTION_SCHEDULED_UPDATE);
			PendingIntent IntentUpdateProfile = PendingIntent.getBroadcast(context, ProfileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			final Time t = new Time();
			t.setToNow();
			// The first trigger is three seconds past the current hour plus one hour. At 14:37 it
			// fires at 15:00:03 and then hourly after that.
			t.minute = 0;
			t.second = 3;
			t.toMillis(false);
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, t.toMillis(false) + period, period, IntentUpdateProfile);
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
	}

}
