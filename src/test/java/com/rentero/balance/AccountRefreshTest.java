/*
 * Robolectric tests that start account refreshes from the app's triggers and check what each one
 * stores: row icon, menu, widget button, network change and scheduled alarm. The results checked
 * are counter values, history rows, status and error info, log and notifications. setUp resets app
 * state, installs two providers and starts a local site whose answer depends on path and query,
 * recording every request in hits. Each test builds accounts with account(), triggers a refresh,
 * waits with TestSupport.settle, then reads preferences, the database or views.
 */
package com.rentero.balance;

import static com.rentero.balance.PreferencesKeys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentero.balance.anybalance.AnyBalanceAPI;
import com.rentero.balance.anybalance.CaptchaActivity;
import com.rentero.balance.anybalance.Misc;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.iharder.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Refreshing accounts from the app's triggers against ab-test-demo / test_old and a local site. */
@RunWith(RobolectricTestRunner.class)
public class AccountRefreshTest {
	/**
	 * Started in setUp and stopped in tearDown; site holds its base URL, which every account
	 * points at.
	 */
	HttpServer server;
	String site;
	// The requests the site got, as path?query
	final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	// a unit's dot ends both figures, and the second has a thousands dot
	volatile String oldAnswer = "98,70 руб.|1.234,56 руб.";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.installProvider("ab-test-demo");
		TestSupport.installProvider("test_old");
		// Read and encoded once, then served as the body of /captcha.png.
		final String png = Base64.encodeFromFile("src/main/res/drawable/icon.png");
		server = TestSupport.site(new TestSupport.Site() {
			public String answer(String path, String query) {
				// A request without a query is recorded as "path?null".
				hits.add(path + "?" + query);
				if (path.equals("/captcha.png")) return png;
				if (path.equals("/old")) return oldAnswer;
				// A query-less request, such as the callback test's /get, gets "{}".
				if (query == null) return "{}";
				// Logins "bad" and "broken" drive the failure test: one gets a JSON error field,
				// the other unparsable HTML.
				if (query.startsWith("login=bad")) return "{\"error\":\"Wrong password\"}";
				if (query.startsWith("login=broken")) return "<html>";
				// Every other login gets this answer; 100.5, 7, "RUB" and "Простой" are the
				// figures the tests look for.
				return "{\"balance\":100.5,\"bonus\":7,\"currency\":\"RUB\",\"till\":1767225600000,\"tariff\":\"Простой\"}";
			}
		});
		site = TestSupport.url(server);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static Application app() {
		return TestSupport.app();
	}

	SharedPreferences account(int id, String provider, String login) {
		// Each account is its own preferences file named by its id, so account 1 lives in file
		// "1".
		SharedPreferences p = app().getSharedPreferences(String.valueOf(id), Context.MODE_PRIVATE);
		// The same local site is stored both as "site" and as the region, and "Acc" plus the id
		// becomes the custom name the toast shows.
		p.edit().putString(PREFS_PROFILE, provider).putString(PREFS_PROFILE_NAME, provider).putString(PREFS_CUSTOM_PROFILE_NAME, "Acc" + id)
				.putString("login", login).putString("site", site).putString(PREFS_REGION, site).putString("counter0", "balance").commit();
		return p;
	}

	/** All texts a view shows, a list's rows and headers included. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		// ListView is tested before ViewGroup because a ListView is a ViewGroup too. Its rows come
		// fresh from the adapter rather than from laid-out children.
		if (v instanceof ListView)
			for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++)
				sb.append(texts(((ListView) v).getAdapter().getView(i, null, (ListView) v)));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The rows of a counter's history: "balance change update_type". */
	static List<String> history(int id, String key) {
		List<String> rows = new ArrayList<String>();
		DbOpenHelper db = new DbOpenHelper(app(), id, key);
		Cursor c = db.getReadableDatabase().query(DbOpenHelper.TABLE_NAME,
				new String[] {DbOpenHelper.BALANCE, DbOpenHelper.BALANCE_CURRENT_CHANGE, DbOpenHelper.UPDATE_TYPE}, null, null, null, null, null);
		while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
		db.close();
		return rows;
	}

	static View row(int position) {
		// Reads the list through the fragment's static reference, so startMain must run first.
		ListView list = MainActivityAccountsListFragment.fr.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	/** Selects "refresh all" in the main screen's menu. */
	static void refreshAll(MainActivity a) {
		// A null result means the menu item was not found.
		assertNotNull(TestSupport.clickMenu(a, R.string.menu_refresh_all));
	}

	@Test
	public void logoRefreshStoresCountersHistoryAndFiguresShownInRow() throws Exception {
		// The space in "user 1" checks that the login is sent encoded as user%201.
		SharedPreferences p = account(1, "ab-test-demo", "user 1");
		// A prior balance of 120.5 against the site's 100.5 makes the change 100.5 − 120.5 = −20.
		p.edit().putString("balance" + PREFS_BALANCE, "120.5").commit();
		SharedPreferences other = account(2, "ab-test-demo", "user2");
		TestSupport.startMain();
		row(0).findViewById(R.id.RowIcon).performClick();
		TestSupport.settle();
		assertEquals(UPDATE_STATUS_OK, p.getInt(PREFS_STATUS_ICON, -1));

		// A single request: clicking row 0's icon refreshes only that account.
		assertEquals(Collections.singletonList("/balance?login=user%201&code="), hits);
		assertEquals("100.5", p.getString("balance" + PREFS_BALANCE, null));
		assertEquals("120.5", p.getString("balance" + PREFS_PREV_BALANCE, null));
		assertEquals(-20f, p.getFloat("balance" + PREFS_BALANCE_CURRENT_CHANGE, 0), 0.001);
		// The day, month and whole-period sums each start from this one change, so all hold −20.
		for (String sum : new String[] {PREFS_BALANCE_DAY_EXPENSE, PREFS_BALANCE_MONTH_EXPENSE, PREFS_BALANCE_ALL_EXPENSE})
			assertEquals(-20f, p.getFloat("balance" + sum, 0), 0.001);
		assertEquals("7", p.getString("bonus" + PREFS_BALANCE, null));
		assertEquals("RUB", p.getString(PREFS_COUNTER_PREFIX + "currency", null));
		assertEquals("Простой", p.getString(PREFS_COUNTER_PREFIX + "__tariff", null));
		// One history row, with update type 0 for this trigger.
		assertEquals(Collections.singletonList("100.5 -20.00 0"), history(1, "balance"));
		assertTrue(p.getBoolean(IsAccountAlreadyConfigured, false));
		// The provider log sits under the app's data directory, named by the account id.
		String log = Misc.inputStreamToString(new FileInputStream(app().getApplicationInfo().dataDir + "/providers_logs/1.txt"), "UTF-8", true);
		assertTrue(log, log.startsWith("getJson: Got {"));
		// Account 2 never got a status, so it was not refreshed.
		assertFalse(other.contains(PREFS_STATUS_ICON));

		assertTrue(p.contains(PREFS_DATE));
		String row = texts(row(0));
		// The row shows the balance with two decimals and the currency, the tariff, the stored
		// time and the change.
		assertTrue(row, row.contains("100.50 RUB") && row.contains("Простой") && row.contains(p.getString(PREFS_TIME, "?")) && row.contains("-20.00"));
	}

	@Test
	public void errorResultScriptExceptionAndDeadSiteKeepValuesFromMenuRefreshAll() throws Exception {
		HttpServer dead = TestSupport.site(null);
		// Stopping the site right after starting it leaves a URL that refuses connections.
		dead.stop(0);
		SharedPreferences[] accounts = {account(1, "ab-test-demo", "bad"), account(2, "ab-test-demo", "broken"), account(3, "ab-test-demo", "user3")};
		accounts[2].edit().putString("site", TestSupport.url(dead)).commit();
		for (SharedPreferences p : accounts)
			p.edit().putString("balance" + PREFS_BALANCE, "55").putString(PREFS_DATE, "01.01.2020").putInt(PREFS_STATUS_ICON, UPDATE_STATUS_OK).commit();
		refreshAll(TestSupport.startMain().get());
		TestSupport.settle();
		for (SharedPreferences p : accounts) {
			// All three causes end in the error status without touching the balance or date.
			assertEquals(UPDATE_STATUS_ERROR, p.getInt(PREFS_STATUS_ICON, -1));
			assertEquals("55", p.getString("balance" + PREFS_BALANCE, null));
			assertEquals("01.01.2020", p.getString(PREFS_DATE, null));
		}
		// The debug info holds the cause: the provider's error text, the script's SyntaxError, or
		// the read-failure message.
		assertEquals("Wrong password", accounts[0].getString(PREFS_UPDATE_DEBUGINFO, null));
		assertTrue(accounts[1].getString(PREFS_UPDATE_DEBUGINFO, "").startsWith("SyntaxError"));
		assertTrue(accounts[2].getString(PREFS_UPDATE_DEBUGINFO, "").startsWith(app().getString(R.string.problem_reading_url)));
		// The toast pairs the custom account name with the error.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Acc1: Wrong password"));
		assertTrue(texts(row(0)).contains("Wrong password"));
	}

	/** Waits for the captcha screen the refresh asks for and starts it; pause it when done (it runs a timer). */
	static ActivityController<CaptchaActivity> captcha() throws InterruptedException {
		// A one-slot array lets the anonymous Condition hand the intent back out.
		final Intent[] started = new Intent[1];
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean done() {
				// getNextStartedActivity removes the intent it returns, so it is kept as soon as
				// it is seen.
				return (started[0] = shadowOf(app()).getNextStartedActivity()) != null;
			}
		}, 20000);
		assertEquals(CaptchaActivity.class.getName(), started[0].getComponent().getClassName());
		// setup takes the activity through create, start and resume with the same intent.
		return Robolectric.buildActivity(CaptchaActivity.class, started[0]).setup();
	}

	@Test
	public void captchaFromWidgetButtonTypedCodeReachesScriptCancelFails() throws Exception {
		SharedPreferences p = account(1, "ab-test-demo", "captcha");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout_one);
		// The widget's own preferences file binds it to account 1.
		app().getSharedPreferences("widget_" + widget, 0).edit().putInt(PREFS_PROFILE_ID_IN_WIDGET, 1).commit();
		// Drawing the widget first gives it a view whose button can be clicked.
		WidgetProvider.updateAppWidget(app(), new int[] {widget});

		widgets.getViewFor(widget).findViewById(R.id.UpdateImageButton).performClick();
		ActivityController<CaptchaActivity> c = captcha();
		CaptchaActivity a = c.get();
		// The bitmap comes from the PNG served at /captcha.png.
		assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageViewCaptcha)).getDrawable()).getBitmap());
		assertEquals("Введите код", ((TextView) a.findViewById(R.id.textViewCaptcha)).getText().toString());
		((EditText) a.findViewById(R.id.editTextCaptcha)).setText("X7");
		a.findViewById(R.id.buttonOk).performClick();
		c.pause();
		TestSupport.settle();
		assertEquals(UPDATE_STATUS_OK, p.getInt(PREFS_STATUS_ICON, -1));
		// The typed code reaches the second request to the site, after the one that fetched the
		// image.
		assertEquals("/balance?login=captcha&code=X7", hits.get(1));

		widgets.getViewFor(widget).findViewById(R.id.UpdateImageButton).performClick();
		c = captcha();
		c.get().findViewById(R.id.buttonCancel).performClick();
		c.pause();
		TestSupport.settle();
		// Cancelling the captcha fails the refresh with the cancel message, keeping the 100.5 from
		// the first refresh.
		assertEquals(UPDATE_STATUS_ERROR, p.getInt(PREFS_STATUS_ICON, -1));
		assertEquals(app().getString(R.string.captcha_error_cancelled), p.getString(PREFS_UPDATE_DEBUGINFO, null));
		assertEquals("100.5", p.getString("balance" + PREFS_BALANCE, null));
	}

	@Test
	public void oldProviderRefreshesThroughJSAPI() throws Exception {
		SharedPreferences p = account(1, "test_old", "old 1");
		// A space in the password checks that it is encoded as %20, like the login.
		p.edit().putString(PREFS_PASS, "p w").commit();
		TestSupport.startMain();
		row(0).findViewById(R.id.RowIcon).performClick();
		TestSupport.settle();
		// the script asks for the encoded login and password twice: both requests carry them encoded once
		assertEquals("[/login?login=old%201&pass=p%20w, /old?login=old%201&pass=p%20w]", hits.toString());
		assertEquals(UPDATE_STATUS_OK, p.getInt(PREFS_STATUS_ICON, -1));
		assertTrue(p.contains(PREFS_DATE));
		// "98,70 руб." becomes 98.70, and "1.234,56 руб." drops the thousands dot to give 1234.56.
		assertEquals("98.70", p.getString("Баланс" + PREFS_BALANCE, null));
		assertEquals("1234.56", p.getString("Бонусы" + PREFS_BALANCE, null));
		assertTrue(texts(row(0)).contains("98.70"));

		// The next refresh then gets an error answer; it must keep the earlier balance.
		oldAnswer = "error:Blocked";
		row(0).findViewById(R.id.RowIcon).performClick();
		TestSupport.settle();
		assertEquals("Blocked", p.getString(PREFS_UPDATE_DEBUGINFO, null));
		assertEquals(UPDATE_STATUS_ERROR, p.getInt(PREFS_STATUS_ICON, -1));
		assertEquals("98.70", p.getString("Баланс" + PREFS_BALANCE, null));
	}

	@Test
	public void callbackRequestsNeedNoListenerAndReportAFailedPost() throws Exception {
		// The API is built directly, outside a refresh, so the static context is set by hand.
		UpdateService.context = app();
		final Map<String, JSONObject> events = new ConcurrentHashMap<String, JSONObject>();
		// The stub listener only records request events, by event name.
		AnyBalanceAPI api = new AnyBalanceAPI(new AnyBalanceAPI.ListenerPreferences() {
			public boolean onInitialLoad(long id) {
				return true;
			}
			public void onTrace(String message, String where) {}
			public String on_getPreferenceProperty(String key, String item) {
				return null;
			}
			public boolean on_setPreferenceProperty(String key, String item, String value) {
				return false;
			}
			public String on_callPreferenceMethod(String key, String item, String args) {
				return null;
			}
			public void on_callEvent(String event, JSONObject data) {}
			public void on_callRequestEvent(String event, JSONObject data) {
				events.put(event, data);
			}
		});
		// A stopped site again, so the POST fails to connect.
		HttpServer dead = TestSupport.site(null);
		dead.stop(0);
		// no addEventListener call before: each request runs and answers its callback
		assertEquals("", api.requestGet(site + "/get", null, "{\"callback\":\"get\"}"));
		assertEquals("", api.requestPost(TestSupport.url(dead), "a=1", false, null, "{\"callback\":\"post\"}"));
		// Waits up to 10 seconds for both events.
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean done() {
				return events.size() == 2;
			}
		}, 10000);
		assertEquals("{}", events.get("get").getString("content"));
		assertTrue(events.get("get").getBoolean("success"));
		assertFalse(events.get("post").getBoolean("success"));
		assertTrue(events.get("post").getString("error").startsWith(app().getString(R.string.problem_reading_url)));
	}

	/** The network of that type (its name as Android gives it) comes up. */
	static void connect(int type, String name) {
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// The factory takes no type name, so it is written into the field directly.
		ReflectionHelpers.setField(network, "mTypeName", name);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		// The connectivity broadcast is what starts the Wi-Fi and mobile refreshes.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void eachUpdateTypePicksItsAccounts() throws Exception {
		SharedPreferences wifi = account(1, "ab-test-demo", "wifi"), mobile = account(2, "ab-test-demo", "mobile"),
				scheduled = account(3, "ab-test-demo", "scheduled"), none = account(4, "ab-test-demo", "none");
		// Only accounts 1 and 2 opt in, one per network type.
		wifi.edit().putBoolean(PREFS_UPDATE_ON_WIFI, true).commit();
		mobile.edit().putBoolean(PREFS_UPDATE_ON_APN, true).commit();
		// Points the providers server at the local site as well.
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(PREFS_PROVIDERS_SERVER, site);
		// Every hour lists ids 13 and 3, so the alarm finds account 3 whatever the hour; no
		// account 13 exists here.
		for (int h = 0; h < 24; h++) ed.putString("scheduled" + h, "|id:13|id:3");
		ed.commit();

		connect(ConnectivityManager.TYPE_WIFI, "WIFI");
		TestSupport.settle();
		assertEquals(UPDATE_STATUS_OK, wifi.getInt(PREFS_STATUS_ICON, -1));
		connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		TestSupport.settle();
		assertEquals(UPDATE_STATUS_OK, mobile.getInt(PREFS_STATUS_ICON, -1));
		// The alarm broadcast starts the scheduled refresh.
		app().sendBroadcast(new Intent(app(), IntentReceiverAlarm.class).setAction(ACTION_SCHEDULED_UPDATE));
		TestSupport.settle();
		assertEquals(UPDATE_STATUS_OK, scheduled.getInt(PREFS_STATUS_ICON, -1));
		// With no prior balance the change is 0.00. The update types 2, 3 and 7 show which trigger
		// refreshed each account.
		assertEquals(Collections.singletonList("100.5 0.00 2"), history(1, "balance"));
		assertEquals(Collections.singletonList("100.5 0.00 3"), history(2, "balance"));
		assertEquals(Collections.singletonList("100.5 0.00 7"), history(3, "balance"));
		// Account 4 has no network flag and is not scheduled, so no trigger refreshed it.
		assertFalse(none.contains(PREFS_STATUS_ICON));
	}

	@Test
	public void statusBarLineAndRuleNotificationOnlyWhenLicensed() throws Exception {
		SharedPreferences p = account(1, "ab-test-demo", "user1");
		SharedPreferences.Editor ed = p.edit().putBoolean(PREFS_BALANCE_NOTIF_ENABLED, true).putBoolean(PREFS_SHOW_IN_STATUSBAR, true);
		// Two rules on the balance with threshold 200 and actions 0 and 1; at 100.5 the "below
		// 200" rule is the one expected to show.
		for (int i = 0; i < 2; i++)
			ed.putBoolean(NOTIFICATION_ENABLED + i, true).putString(NOTIFICATION_COUNTER + i, "balance").putInt(NOTIFICATION_ACTION + i, i)
					.putLong(NOTIFICATION_VAL + i, 200).putString(NOTIFICATION_TEXT + i, i == 0 ? "below 200" : "above 200");
		ed.commit();
		MainActivity main = TestSupport.startMain().get();
		refreshAll(main);
		TestSupport.settle();
		assertEquals(UPDATE_STATUS_OK, p.getInt(PREFS_STATUS_ICON, -1));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// unlicensed: only the status-bar line
		assertEquals("Баланс: 100.50 RUB", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// After licensing, the same refresh shows the rule's text with the value.
		TestSupport.license();
		refreshAll(main);
		TestSupport.settle();
		assertEquals("below 200 (100.50 RUB)", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
