/*
 * Holds process-wide statics (application context, default preferences, notification and widget
 * managers) that init fills lazily, plus static helpers for the rest of the app: licence checks
 * against a separate key app, account ids read from preference file names, UI updates posted to
 * the main thread, notifications and the password screen. The service itself only runs init when
 * created and returns no binder. Most helpers call init before reading a static, so they work
 * before the service exists.
 */
package com.rentero.balance;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class UpdateService extends Service {

	public static Context context;
	public static SharedPreferences DefaultSharedPreferences;
	public static NotificationManager mNotificationManager;
	public static AppWidgetManager appWidgetManager;
	public static boolean isDebuggable;

	// The key app answers a licence check with the "com.rentero.balance.checklicense.result"
	// broadcast; IntentReceiver stores Licensed or NotLicensed under TAG. Without the key app,
	// CheckLicenseKey stores NotLicensed.
	public static final String TAG = "license_state";
	public static final int ResponseOK = 0x0100;
	public static final int Licensed = 1;
	public static final int NotLicensed = 2;
	private static final String PRO_PACKAGE = "com.rentero.balance.pro";

	@Override
	public void onCreate() {
		super.onCreate();
		init(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Fills the statics that are still unset; callers may come before the service is created.
	static void init(Context c) {
		if (context == null) context = c.getApplicationContext();
		if (DefaultSharedPreferences == null) DefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		if (mNotificationManager == null) mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		if (appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(c);
		// Unlike the fields above, recomputed on every call from the flags of the passed context's
		// application.
		isDebuggable = (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean CheckLicenseKey(Context c) {
		init(c);
		try {
			// Only whether the key app is installed is checked here; true means a check broadcast
			// was sent, not that the app is licensed, since the answer arrives later.
			c.getPackageManager().getPackageInfo(PRO_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			DefaultSharedPreferences.edit().putInt(TAG, NotLicensed).commit();
			return false;
		}
		c.sendBroadcast(new Intent("com.rentero.balance.checklicense").setPackage(PRO_PACKAGE));
		return true;
	}

	public static boolean isLicensed(Context c) {
		init(c);
		// Nothing stored yet counts as NotLicensed, so every check fails until a Licensed answer
		// has been saved.
		return DefaultSharedPreferences.getInt(TAG, NotLicensed) == Licensed;
	}

	public static void goPro(Context c) {
		init(c);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PRO_PACKAGE));
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK; Android refuses the start without it.
		if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}

	public static String getSharedPreferencesDir(Context c) {
		init(c);
		return c.getApplicationInfo().dataDir + "/shared_prefs/";
	}

	public static String getProvidersDir(Context c) {
		init(c);
		return c.getApplicationInfo().dataDir + "/providers/";
	}

	// An account is the preferences file named by its id, e.g. shared_prefs/3.xml.
	public static ArrayList<Integer> getAllIDs(Context c) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		String[] files = new File(getSharedPreferencesDir(c)).list();
		// list() gives null when the directory is missing, which yields an empty list. Names must
		// be 1 to 9 digits plus .xml, so every id fits in an int: "12.xml" gives 12, while
		// widget_5.xml and the default preferences file are skipped.
		if (files != null)
			for (String name : files)
				if (name.matches("\\d{1,9}\\.xml")) ids.add(Integer.valueOf(name.substring(0, name.length() - 4)));
		Collections.sort(ids);
		return ids;
	}

	public static int GetNewID(Context c) {
		ArrayList<Integer> ids = getAllIDs(c);
		// The smallest positive id not in use: with ids 1, 2 and 4 the loop stops at 3; with no
		// accounts it returns 1.
		int id = 1;
		while (ids.contains(id)) id++;
		return id;
	}

	private static void runInMainThread(Runnable r) {
		// Always queued on the main looper, even from the main thread, so the runnable runs after
		// the caller's current work.
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void showToastInMainThread(final String text) {
		runInMainThread(new Runnable() {
			public void run() {
				if (context != null) Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showDialogInMainThread(final String prov) {
		runInMainThread(new Runnable() {
			public void run() {
				Activity a = MainActivity.mActivity;
				// Runs only while MainActivity.mActivity is set and not finishing; otherwise the
				// request is dropped.
				if (a != null && !a.isFinishing()) new AccountsTools().restoreTryingToRestroeAccWithoutProvider(a, prov);
			}
		});
	}

	public static void updateListAndWidgets() {
		runInMainThread(new Runnable() {
			public void run() {
				MainActivityAccountsArrayAdapter.UpdateView();
				// The accounts list refreshes even when context is unset; widgets need context and
				// appWidgetManager, which init sets together.
				if (context == null) return;
				WidgetProvider.updateAppWidget(context, appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
			}
		});
	}

	public static void updateInstalledProvidersList() {
		runInMainThread(new Runnable() {
			public void run() {
				MainActivityProvidersListFragment.SetAdapter();
			}
		});
	}

	// id 7799 is the provider update notification; any other id is an account.
	public static void AddNotif(Context c, String ticker, String title, String text, boolean alert, Bitmap largeIcon, int id) {
		init(c);
		Intent intent = id == 7799
				? new Intent(c, MainActivity.class).putExtra(PreferencesKeys.INTENT_SHOW_UPDATE_DIALOG, true)
				: new Intent(c, AccountConfigureActivity.class).putExtra(PreferencesKeys.INTENT_PROFILE_ID, id);
		// The id is also the PendingIntent request code, so each account gets its own
		// PendingIntent, and FLAG_UPDATE_CURRENT puts in the new extras instead of keeping old
		// ones.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
				.setTicker(ticker).setContentTitle(title).setContentText(text)
				.setSmallIcon(R.drawable.icon).setLargeIcon(largeIcon).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		if (alert) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		// Posting under an id that is already shown replaces that notification, so each account
		// shows at most one at a time.
		mNotificationManager.notify(id, builder.build());
	}

	public static void startPasswordActivity(Activity activity) {
		init(activity);
		boolean isPasswordSet = DefaultSharedPreferences.getString(PreferencesKeys.PREFS_PASS, null) != null;
		// With a password set, the screen opens until it has been entered in this process; without
		// one, it opens unless passwordDnd is true.
		if (isPasswordSet ? !PasswordProtectActivity.isPasswordEntered : !DefaultSharedPreferences.getBoolean("passwordDnd", false))
			activity.startActivity(new Intent(activity, PasswordProtectActivity.class));
	}
}
