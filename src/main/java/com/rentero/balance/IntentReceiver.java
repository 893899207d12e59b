/*
 * Starts UpdateService on every broadcast, caches the shared AppWidgetManager, then branches on
 * the action. A license result is stored as Licensed or NotLicensed under UpdateService.TAG. A
 * connectivity change starts a refresh and a provider update check when internet is available. All
 * exceptions are printed rather than thrown.
 */
package com.rentero.balance;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class IntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			context.startService(new Intent(context, UpdateService.class));
			// Set only once. Later broadcasts reuse the static instance.
			if (UpdateService.appWidgetManager == null) {
				UpdateService.appWidgetManager = AppWidgetManager
						.getInstance(context);
			}

			String action = intent.getAction();
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				context.startService(new Intent(context, UpdateService.class));
			} else if (action
					.equals("com.rentero.balance.checklicense.result")) {
				// A missing "Response" extra reads as 0. Any value other than ResponseOK is stored
				// as NotLicensed.
				int response = intent.getIntExtra("Response", 0);
				if (response == UpdateService.ResponseOK) {
					UpdateService.DefaultSharedPreferences
							.edit()
							.putInt(UpdateService.TAG,
									UpdateService.Licensed).commit();
				} else {
					UpdateService.DefaultSharedPreferences.edit()
							.putInt(UpdateService.TAG,
									UpdateService.NotLicensed)
							.commit();
				}
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				try {
					context.startService(new Intent(context, UpdateService.class));
					// Nothing is refreshed when there is no internet connection.
					if (new AccountsTools().isInternet(context)) {
						// refresh type 2: Wi-Fi, 3: mobile data
						if (new AccountsTools().isWifiOrWimax(context)) {
							new AccountRefreshTask(context,
									2, 0, true);
						} else if (new AccountsTools().isAPN(context)) {
							new AccountRefreshTask(context,
									3, 0,
									true);
						}
						// The provider update check runs for any connection type once internet is
						// present.
						new ProviderCheckForUpdatesAsyncTask(
								context, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
