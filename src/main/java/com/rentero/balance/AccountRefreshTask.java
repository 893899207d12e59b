package com.rentero.balance;

import static com.rentero.balance.PreferencesKeys.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.rentero.balance.anybalance.AnyBalanceAPI;
import com.rentero.balance.anybalance.AnyBalanceException;
import com.rentero.balance.anybalance.AnyBalanceProvider;
import com.rentero.balance.anybalance.AnyBalanceProvider.CounterInfo;
import com.rentero.balance.anybalance.CodeRetrieverManual;
import com.rentero.balance.anybalance.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Refreshes accounts, one at a time on an AsyncTask's background thread, by running their provider's
 * JavaScript in Rhino: "ab-" providers with an AnyBalanceAPI (this task is its listener) and the asset
 * that defines AnyBalance, old providers with a deprecated_JSAPI that stores its own results.
 * updateType: 0 the account profileId, 1 all, 2 those updated when Wi-Fi comes up, 3 when mobile data
 * comes up, 7 those scheduled for this hour; it is kept in each history row.
 */
public class AccountRefreshTask implements AnyBalanceAPI.Listener
{
	static final String TAG = "AccountRefreshTask";
	static final String ASSET = "anybalance.js";
	static final String NO_RESULT = "The provider gave no result";
	// Figures recomputed from a counter's history: day, month and all-time expense and income.
	static final String[] SUMS = {PREFS_BALANCE_DAY_EXPENSE, PREFS_BALANCE_DAY_INCOME, PREFS_BALANCE_MONTH_EXPENSE,
			PREFS_BALANCE_MONTH_INCOME, PREFS_BALANCE_ALL_EXPENSE, PREFS_BALANCE_ALL_INCOME};

	Context mContext;
	int mUpdateType;
	boolean mInBackground;
	String mProvidersDir;
	StringBuilder mErrors = new StringBuilder();
	// The account being refreshed
	int mAccountId;
	File mLog;
	JSONObject mResult;

	public AccountRefreshTask(Context context, int updateType, final int profileId, boolean inBackground)
	{
		mContext = context.getApplicationContext();
		mUpdateType = updateType;
		mInBackground = inBackground;
		// Also sets UpdateService.context and DefaultSharedPreferences, which AnyBalanceAPI and CodeRetrieverManual read.
		mProvidersDir = UpdateService.getProvidersDir(mContext);
		// Accounts are picked once the caller's work on the main thread is done: saveAccount commits the
		// account's provider after making this task.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				start(profileId);
			}
		});
	}

	void start(int profileId)
	{
		// Ids are kept as "id:N" entries joined by '|'. The added outer bars let contains match
		// whole entries, so "|id:3|id:12|" matches id:12 but not id:1.
		String scheduled = "|" + UpdateService.DefaultSharedPreferences.getString("scheduled" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY), "") + "|";
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// updateType 0 takes only profileId. Every other type walks all accounts and filters them
		// below.
		for (int id : mUpdateType == 0 ? Collections.singletonList(profileId) : UpdateService.getAllIDs(mContext))
		{
			SharedPreferences prefs = prefs(id);
			// Accounts without a profile are skipped in every mode.
			if (prefs.getString(PREFS_PROFILE, null) == null
					|| mUpdateType == 2 && !prefs.getBoolean(PREFS_UPDATE_ON_WIFI, false)
					|| mUpdateType == 3 && !prefs.getBoolean(PREFS_UPDATE_ON_APN, false)
					|| mUpdateType == 7 && !scheduled.contains("|id:" + id + "|"))
				continue;
			// Queued status is committed before the redraw, so every chosen account shows as
			// waiting.
			prefs.edit().putInt(PREFS_STATUS_ICON, UPDATE_STATUS_QUEUE).commit();
			ids.add(id);
		}
		// Nothing chosen: no redraw and no background task.
		if (ids.isEmpty())
			return;
		UpdateService.updateListAndWidgets();
		new RunTask().execute(ids.toArray(new Integer[ids.size()]));
	}

	class RunTask extends AsyncTask<Integer, Void, Void>
	{
		@Override
		protected Void doInBackground(Integer... ids)
		{
			// Accounts are refreshed one after another. refresh catches Exception itself, so one
			// failing account does not stop the rest.
			for (int id : ids)
				refresh(id);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Errors from all accounts are gathered into one toast, shown only for refreshes
			// started in the foreground.
			if (!mInBackground && mErrors.length() > 0)
				Toast.makeText(mContext, mErrors.toString().trim(), Toast.LENGTH_LONG).show();
		}
	}

	SharedPreferences prefs(int id)
	{
		// The file name is the bare id, the same name that UpdateService.getAllIDs lists.
		return mContext.getSharedPreferences(String.valueOf(id), Context.MODE_PRIVATE);
	}

	void refresh(int id)
	{
		SharedPreferences prefs = prefs(id);
		prefs.edit().putInt(PREFS_STATUS_ICON, UPDATE_STATUS_UPDATING).commit();
		UpdateService.updateListAndWidgets();
		String profile = prefs.getString(PREFS_PROFILE, "");
		// The trailing slash lets manifest file names be appended directly.
		String dir = mProvidersDir + profile + "/";
		// The listener callbacks read mAccountId, mResult and mLog. They are per-account fields,
		// so refreshes must stay sequential and be set before any script runs.
		mAccountId = id;
		mResult = null;
		mLog = new File(mContext.getApplicationInfo().dataDir + "/providers_logs/" + id + ".txt");
		// Each refresh starts a new log; onTrace only appends to it.
		mLog.delete();
		long begin = System.currentTimeMillis();
		// enter binds a Rhino context to this thread. The exit in finally must pair with it on
		// every path.
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		try
		{
			// Level -1 runs scripts in the interpreter; on Android, Rhino cannot load the JVM
			// bytecode it would otherwise generate.
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_1_8);
			Scriptable scope = cx.initStandardObjects();
			if (profile.contains("ab-"))
			{
				AnyBalanceProvider prov = new AnyBalanceProvider(profile, 0);
				ScriptableObject.putProperty(scope, AnyBalanceAPI.API_VARIABLE, org.mozilla.javascript.Context.javaToJS(new API(prov, prefs), scope));
				// The asset runs first because it defines AnyBalance over the API variable that
				// the provider files use.
				run(cx, scope, mContext.getAssets().open(ASSET), ASSET);
				// Only js0, js1, ... are scripts. They run in manifest order because m_files keeps
				// insertion order.
				for (Map.Entry<String, String> file : prov.m_files.entrySet())
					if (file.getKey().matches("js\\d+"))
						run(cx, scope, new FileInputStream(dir + file.getValue()), file.getValue());
				// An undefined main comes back as a non-Function value and is reported as an
				// error.
				Object main = scope.get("main", scope);
				if (!(main instanceof Function))
					throw new AnyBalanceException("main() is not defined");
				((Function) main).call(cx, scope, scope, new Object[0]);
				// mResult is set only through onSetResult, so a main that never reports a result
				// fails here.
				if (mResult == null)
					throw new AnyBalanceException(NO_RESULT);
				if (!mResult.optBoolean("success"))
					throw new AnyBalanceException(mResult.optString("message", NO_RESULT));
				store(prov, prefs, begin);
			}
			else
			{
				deprecated_JSAPI api = new deprecated_JSAPI(mContext, id);
				ScriptableObject.putProperty(scope, "JSAPI", org.mozilla.javascript.Context.javaToJS(api, scope));
				run(cx, scope, new FileInputStream(dir + "script.js"), "script.js");
				// SetBalance stores everything itself; SetError the status and its message.
				if (!api.IsBalanceFound)
					throw new AnyBalanceException(prefs.getInt(PREFS_STATUS_ICON, UPDATE_STATUS_ERROR) == UPDATE_STATUS_ERROR
							? prefs.getString(PREFS_UPDATE_DEBUGINFO, NO_RESULT) : NO_RESULT);
			}
		}
		catch (Exception e)
		{
			// Any failure, whether script, I/O or JSON, marks the account as failed and adds a
			// "name: message" line to mErrors.
			String message = message(e);
			prefs.edit().putInt(PREFS_STATUS_ICON, UPDATE_STATUS_ERROR).putString(PREFS_UPDATE_DEBUGINFO, message).commit();
			mErrors.append(prefs.getString(PREFS_CUSTOM_PROFILE_NAME, profile)).append(": ").append(message).append('\n');
		}
		finally
		{
			org.mozilla.javascript.Context.exit();
			// Redraws after the final status, whether the refresh succeeded or failed.
			UpdateService.updateListAndWidgets();
		}
	}

	static void run(org.mozilla.javascript.Context cx, Scriptable scope, InputStream is, String name) throws IOException
	{
		try
		{
			cx.evaluateString(scope, Misc.inputStreamToString(is, "UTF-8", true), name, 1, null);
		}
		finally
		{
			// The stream is closed even when the script throws.
			is.close();
		}
	}

	// What went wrong, for the account's debug info: a thrown error's message, or the exception's.
	static String message(Exception e)
	{
		// A script `throw new Error("x")` and a script `throw "x"` both give "x".
		if (e instanceof JavaScriptException)
		{
			Object value = ((JavaScriptException) e).getValue();
			if (value instanceof Scriptable && ScriptableObject.hasProperty((Scriptable) value, "message"))
				value = ScriptableObject.getProperty((Scriptable) value, "message");
			return org.mozilla.javascript.Context.toString(value);
		}
		if (e instanceof RhinoException)
			return ((RhinoException) e).details();
		// Falls back to the class name when there is no message, e.g. for a NullPointerException.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/**
	 * Stores a successful result: numeric counters as the balance, the previous one, the change, a history
	 * row and the figures; text ones as they are. Then the notifications.
	 */
	void store(AnyBalanceProvider prov, SharedPreferences prefs, long begin) throws JSONException
	{
		SharedPreferences.Editor ed = prefs.edit();
		Calendar now = Calendar.getInstance();
		HashMap<String, Double> numbers = new HashMap<String, Double>();
		for (CounterInfo ci : prov.getCountersOrder())
		{
			// Missing keys and JSON nulls are skipped, so these counters keep their stored values.
			if (mResult.isNull(ci.key))
				continue;
			String value = mResult.getString(ci.key);
			if (!ci.isNumericInEssence())
			{
				ed.putString(PREFS_COUNTER_PREFIX + ci.key, value);
				continue;
			}
			double number;
			try
			{
				number = Double.parseDouble(value);
			}
			catch (NumberFormatException e)
			{
				onTrace("Counter " + ci.key + " is not a number: " + value, TAG);
				continue;
			}
			// The first value of a counter is its own previous one: no change.
			String prev = prefs.getString(ci.key + PREFS_BALANCE, value);
			// Reads the committed old value, not the editor's. For example, old "100" and new
			// "80.5" give a change of -19.5.
			float change = (float) (number - Double.parseDouble(prev));
			ed.putString(ci.key + PREFS_PREV_BALANCE, prev).putString(ci.key + PREFS_BALANCE, value)
					.putFloat(ci.key + PREFS_BALANCE_CURRENT_CHANGE, change);
			// The history row is written before the preferences below are committed.
			float[] sums = history(ci.key, value, change, now);
			for (int i = 0; i < SUMS.length; i++)
				ed.putFloat(ci.key + SUMS[i], sums[i]);
			numbers.put(ci.key, number);
		}
		// Elapsed time is in seconds with two decimals, e.g. 1234 ms gives "1.23".
		ed.putString(PREFS_DATE, new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(now.getTime()))
				.putString(PREFS_TIME, new SimpleDateFormat("H:mm", Locale.US).format(now.getTime()))
				.putString(PREFS_ELAPSED_TIME, String.format(Locale.US, "%.02f", (System.currentTimeMillis() - begin) / 1000f))
				.putString(PREFS_UPDATE_DEBUGINFO, "Значение найдено, все хорошо!")
				.putInt(PREFS_STATUS_ICON, UPDATE_STATUS_OK)
				.putBoolean(IsAccountAlreadyConfigured, true).commit();
		// Called after the commit, so getCounterValue reads the new values.
		notifyAccount(prov, prefs, numbers);
	}

	/**
	 * Adds a row to the counter's history and sums every row's change, negative as expense and the rest as
	 * income, for today, this month and all time, in the order of SUMS.
	 */
	float[] history(String key, String value, float change, Calendar now)
	{
		// Calendar months start at 0; the +1 stores 1..12.
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DAY_OF_MONTH);
		// Each account and counter pair has its own database.
		SQLiteDatabase db = new DbOpenHelper(mContext, mAccountId, key).getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put(DbOpenHelper.YEAR, year);
			cv.put(DbOpenHelper.MONTH, month);
			cv.put(DbOpenHelper.DAY, day);
			cv.put(DbOpenHelper.HOUR, now.get(Calendar.HOUR_OF_DAY));
			cv.put(DbOpenHelper.MINUTE, now.get(Calendar.MINUTE));
			cv.put(DbOpenHelper.SECOND, now.get(Calendar.SECOND));
			cv.put(DbOpenHelper.BALANCE, value);
			// Locale.US forces a dot decimal point, which Float.parseFloat below needs.
			cv.put(DbOpenHelper.BALANCE_CURRENT_CHANGE, String.format(Locale.US, "%.02f", change));
			cv.put(DbOpenHelper.UPDATE_TYPE, mUpdateType);
			db.insert(DbOpenHelper.TABLE_NAME, null, cv);
			// The index order follows SUMS: 0 and 1 are today, 2 and 3 this month, 4 and 5 all
			// time, with expense before income.
			float[] sums = new float[SUMS.length];
			Cursor c = db.query(DbOpenHelper.TABLE_NAME, new String[] {DbOpenHelper.YEAR, DbOpenHelper.MONTH, DbOpenHelper.DAY,
					DbOpenHelper.BALANCE_CURRENT_CHANGE}, null, null, null, null, null);
			while (c.moveToNext())
			{
				float cc = Float.parseFloat(c.getString(3));
				// A zero change counts as income. A change of -5 dated today adds to sums[0],
				// sums[2] and sums[4].
				int income = cc < 0 ? 0 : 1;
				sums[4 + income] += cc;
				// Day sums are taken only within the current year and month.
				if (c.getInt(0) == year && c.getInt(1) == month)
				{
					sums[2 + income] += cc;
					if (c.getInt(2) == day)
						sums[income] += cc;
				}
			}
			c.close();
			return sums;
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * As deprecated_JSAPI.SetNotifications: the status-bar line, and when licensed the account's enabled rules
	 * that the new values meet (numeric: action 0 less than, 1 more than the value; time: the date is no more
	 * than the value in ms away).
	 */
	void notifyAccount(AnyBalanceProvider prov, SharedPreferences prefs, HashMap<String, Double> numbers)
	{
		String name = prefs.getString(PREFS_CUSTOM_PROFILE_NAME, prov.m_name);
		String icon = prov.getIconPath(false);
		// logo stays null when there is no icon file or it cannot be decoded.
		Bitmap logo = icon == null ? null : BitmapFactory.decodeFile(icon);
		AccountsTools tools = new AccountsTools();
		CounterInfo shown = mainCounter(prov, prefs);
		if (prefs.getBoolean(PREFS_SHOW_IN_STATUSBAR, false) && shown != null)
		{
			String value = tools.getCounterValue(prefs, shown, true);
			UpdateService.AddNotif(mContext, name + ": " + value, name, shown.name + ": " + value, true, logo, mAccountId);
		}
		// Rules fire only when notifications are enabled and the licence check has stored
		// Licensed.
		if (!prefs.getBoolean(PREFS_BALANCE_NOTIF_ENABLED, false) || !UpdateService.isLicensed(mContext))
			return;
		for (int i = 0; i < MAX_NOTIFICATIONS; i++)
		{
			CounterInfo ci = prov.getCounterInfo(prefs.getString(NOTIFICATION_COUNTER + i, ""));
			// Only counters parsed as numbers in this refresh can trigger a rule.
			Double value = ci == null ? null : numbers.get(ci.key);
			if (value == null || !prefs.getBoolean(NOTIFICATION_ENABLED + i, false))
				continue;
			long limit = prefs.getLong(NOTIFICATION_VAL + i, 0);
			// A TIME value is in milliseconds. A rule is met when the date is at most limit ms
			// ahead, which includes any past date; with limit 86400000, dates within a day
			// qualify.
			boolean met = ci.type == CounterInfo.Type.TIME ? value - System.currentTimeMillis() <= limit
					: prefs.getInt(NOTIFICATION_ACTION + i, 0) == 0 ? value < limit : value > limit;
			if (met)
			{
				String text = prefs.getString(NOTIFICATION_TEXT + i, ci.name);
				UpdateService.AddNotif(mContext, name + ": " + text, name, text + " (" + tools.getCounterValue(prefs, ci, true) + ")", true, logo, mAccountId);
			}
		}
	}

	// The first counter chosen in the account's slots, else the provider's first.
	static CounterInfo mainCounter(AnyBalanceProvider prov, SharedPreferences prefs)
	{
		// Slots counter0..counter9 are checked in order. "--auto--", unset or unknown keys fall
		// through to the next slot.
		for (int i = 0; i < 10; i++)
		{
			CounterInfo ci = prov.getCounterInfo(prefs.getString("counter" + i, ""));
			if (ci != null)
				return ci;
		}
		// null only when the provider declares no counters.
		return prov.getCountersOrder().isEmpty() ? null : prov.getCountersOrder().get(0);
	}

	@Override
	public boolean onInitialLoad(long account_id)
	{
		return true;
	}

	@Override
	public void onSetResult(long account_id, JSONObject data)
	{
		// If a script reports more than once, the last result wins.
		mResult = data;
	}

	@Override
	public String onRetrieveCode(String comment, byte[] pngImage)
	{
		return new CodeRetrieverManual(mAccountId).retrieveCode(comment, pngImage);
	}

	// The provider log that AccountConfigureActivity shows.
	@Override
	public void onTrace(String message, String where)
	{
		try
		{
			// Creates providers_logs on first use.
			mLog.getParentFile().mkdirs();
			FileWriter writer = new FileWriter(mLog, true);
			writer.write((TextUtils.isEmpty(where) ? "" : where + ": ") + message + "\n");
			writer.close();
		}
		catch (IOException e)
		{
			// A failed write is only printed; the refresh goes on.
			e.printStackTrace();
		}
	}

	/**
	 * AnyBalanceAPI with the calls that need the account (public: invokeRPC finds them by reflection).
	 */
	public class API extends AnyBalanceAPI
	{
		AnyBalanceProvider mProvider;
		SharedPreferences mPrefs;

		API(AnyBalanceProvider provider, SharedPreferences prefs)
		{
			super(AccountRefreshTask.this);
			mProvider = provider;
			mPrefs = prefs;
		}

		// JSON of the account's values of the provider's preference keys
		public String getPreferences()
		{
			return new AccountsTools().getProviderPreferences(mProvider, mPrefs);
		}

		// Whether one of the counters is shown: chosen in a slot, or a slot is automatic or unset.
		public boolean isAvailable(JSONArray counters)
		{
			// Any unset or "--auto--" slot among the first ten makes every counter available.
			// Otherwise only named counters are available, so an empty array is not.
			for (int i = 0; i < 10; i++)
			{
				String slot = mPrefs.getString("counter" + i, null);
				if (slot == null || slot.equals("--auto--"))
					return true;
				for (int j = 0; j < counters.length(); j++)
					if (slot.equals(counters.optString(j)))
						return true;
			}
			return false;
		}
	}
}
