/*
 * Checks what an account that has already been refreshed shows when it is reopened from the
 * accounts page. Rather than running a provider, the tests write the preferences and history rows
 * a refresh leaves, start the main screen and tap the account's row. The statistics page is read
 * by flattening its visible TextViews into newline-joined text. statistics() returns the list
 * headers, the first data row before and after its history button loads, and the data-row count,
 * and it is reused across unlicensed and licensed runs. Other tests cover a history query that
 * finishes after its page is gone, the error-details dialog and bug-report mail, and an account of
 * an old-style provider.
 */
package com.rentero.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentero.balance.anybalance.Codec;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** An account after a refresh, opened from the accounts page: statistics, history, details, bug report; an old provider's account. */
@RunWith(RobolectricTestRunner.class)
public class AccountStatisticsTest {
	/**
	 * Set to the current time in setUp; the history rows and expected lines for "today" are built
	 * from it.
	 */
	Time now = new Time();
	int other;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// the app's clock, as the statistics page reads it
		now.setToNow();
		// other is a day number different from today's: 10, or 11 when today is the 10th. The 2020
		// row therefore never shares today's day of the month.
		other = now.monthDay == 10 ? 11 : 10;
	}

	/** Stores what a refresh of the demo provider stores: values, figures and history rows. */
	void refreshedDemoAccount(int status) {
		// status lets the same setup store either a successful or a failed refresh. Slots 0 and 1
		// show balance and till and slot 2 is hidden; both statistics limits are switched on and
		// take effect only once licensed.
		AccountScreenTest.account(1).edit().putString(PreferencesKeys.PREFS_PROFILE, "ab-test-demo").putString(PreferencesKeys.PREFS_PROFILE_NAME, "Demo")
				.putString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, "Home").putBoolean(PreferencesKeys.IsAccountAlreadyConfigured, true)
				.putInt(PreferencesKeys.PREFS_STATUS_ICON, status).putString(PreferencesKeys.PREFS_DATE, "05.03.2024")
				.putString(PreferencesKeys.PREFS_TIME, "9:15").putString(PreferencesKeys.PREFS_ELAPSED_TIME, "0.42")
				.putString("counter0", "balance").putString("counter1", "till").putString("counter2", "")
				.putString("balanceBalance", "12.5").putFloat("balanceCurrentChange", -2.5f).putFloat("balanceBalanceMonthExpense", -4f)
				.putFloat("balanceBalanceAllIncome", 7f).putString("tillBalance", "1711929600000")
				.putString(PreferencesKeys.PREFS_COUNTER_PREFIX + "currency", "руб").putString(PreferencesKeys.PREFS_COUNTER_PREFIX + "__tariff", "Базовый")
				.putBoolean(PreferencesKeys.PREFS_MONTH_STAT_LIMIT, true).putBoolean(PreferencesKeys.PREFS_NOT_NULL_STAT_LIMIT, true).commit();
		// Opens the history database for account 1's "balance" counter.
		SQLiteDatabase db = new DbOpenHelper(TestSupport.app(), 1, "balance").getWritableDatabase();
		// Three rows: an old 2020 change of 1.00 with type 1, today's zero change with type 7, and
		// today's -2.50 with type 0. Month is month + 1 because Time.month counts from 0.
		row(db, 2020, 1, other, "15", "1.00", 1);
		row(db, now.year, now.month + 1, now.monthDay, "15", "0.00", 7);
		row(db, now.year, now.month + 1, now.monthDay, "12.5", "-2.50", 0);
		db.close();
	}

	static void row(SQLiteDatabase db, int year, int month, int day, String balance, String change, int type) {
		ContentValues cv = new ContentValues();
		cv.put("year", year);
		cv.put("month", month);
		cv.put("day", day);
		cv.put("hour", 9);
		cv.put("minute", 15);
		cv.put("second", 0);
		cv.put("balance", balance);
		cv.put("current_change", change);
		cv.put("update_type", type);
		db.insert(DbOpenHelper.TABLE_NAME, null, cv);
	}

	static String line(int year, int month, int day, String balance, String change, String type) {
		// Builds the history line the page shows, day first; the year keeps all four digits
		// despite %02d. Example: line(2024, 3, 5, "12.5", "-1.00", "X") gives "05.03.2024
		// 09:15:00:  12.5  (-1.00) X".
		return String.format("%02d.%02d.%02d 09:15:00:  %s  (%s) %s", day, month, year, balance, change, type);
	}

	/** Taps the account's row on the accounts page. */
	static AccountConfigureActivity openAccount(String row) {
		MainActivityAccountsListFragment.SetAdapter();
		// A row's position is its index in the rebuilt AdapterList; the expected label must match
		// exactly.
		MainActivityAccountsListFragment.fr.getListView().performItemClick(null, MainActivityAccountsListFragment.AdapterList.indexOf(row), 0);
		return AccountScreenTest.open(shadowOf(TestSupport.app()).getNextStartedActivity());
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search that returns v itself when it matches, otherwise the first match
		// among its descendants, or null.
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), type) != null) return find(((ViewGroup) v).getChildAt(i), type);
		return null;
	}

	/** The visible texts of a view tree, a line each. */
	static String text(View v) {
		// Subtrees that are not VISIBLE contribute nothing, so a button hidden with GONE drops out
		// of the text.
		if (v.getVisibility() != View.VISIBLE) return "";
		// Any TextView, Button included, ends the descent and yields its text plus a newline.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The statistics list's headers and its first row; the history button of that row pressed, and its result. */
	static String[] statistics(AccountConfigureActivity a) throws Exception {
		ListView l = find(TestSupport.page(a, 0).getView(), ListView.class);
		ListAdapter ad = l.getAdapter();
		String headers = "";
		// Header views occupy adapter positions 0 to headerCount - 1; passing null as convertView
		// makes the adapter build fresh views.
		for (int i = 0; i < l.getHeaderViewsCount(); i++) headers += text(ad.getView(i, null, l));
		final View row = ad.getView(l.getHeaderViewsCount(), null, l);
		String before = text(row);
		final Button history = find(row, Button.class);
		// Pressing the first row's history button starts a background load; the wait ends once the
		// button is hidden, and the loaded history shows in that same row.
		history.performClick();
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean done() {
				return history.getVisibility() == View.GONE;
			}
		}, 5000);
		// The last element counts data rows only, excluding the headers.
		return new String[] {headers, before, text(row), String.valueOf(ad.getCount() - l.getHeaderViewsCount())};
	}

	@Test
	public void statisticsOfRefreshedAccountWithHistoryFilteredOnlyWhenLicensed() throws Exception {
		TestSupport.installProvider("ab-test-demo");
		refreshedDemoAccount(PreferencesKeys.UPDATE_STATUS_OK);
		TestSupport.startMain();
		AccountConfigureActivity a = openAccount("Home id:1");
		// An already configured account opens on page 0, the statistics.
		assertEquals(0, AccountConfigureActivity.mPager.getCurrentItem());
		String[] s = statistics(a);
		assertTrue(s[0], s[0].contains("Home\n") && s[0].contains("Последнее обновление: 05.03.2024 в 9:15\n") && s[0].contains("Тариф: Базовый\n"));
		// Two data rows, one for each non-empty slot: balance and till.
		assertEquals("2", s[3]);
		// The balance string 12.5 is shown with two decimals and the stored currency text.
		assertTrue(s[1], s[1].startsWith("Баланс: 12.50 руб\nПоследнее изменение -2.50 руб\n"));
		assertTrue(s[1], s[1].contains("Расход за месяц -4.00 руб\n") && s[1].contains("Приход за всё время 7.00 руб\n"));
		String month = line(now.year, now.month + 1, now.monthDay, "12.5", "-2.50", "Вручную");
		String zero = line(now.year, now.month + 1, now.monthDay, "15", "0.00", "По расписанию");
		String old = line(2020, 1, other, "15", "1.00", "Обновить все");
		// Unlicensed, all three rows are listed newest first, and a blank line separates this
		// month's rows from the 2020 one. Each update_type maps to its own label: 0, 7 and 1 here.
		assertTrue(s[2], s[2].endsWith("История изменений\n" + month + "\n" + zero + "\n\n" + old + "\n"));

		TestSupport.license();
		// Once licensed, the month and non-zero limits leave only today's -2.50 row.
		assertTrue(statistics(openAccount("Home id:1"))[2].endsWith("История изменений\n" + month + "\n"));

		AccountScreenTest.account(1).edit().putString("counter0", "--auto--").putString("counter1", "").commit();
		// With slot 0 on auto and every other slot hidden, the page shows only the no-statistics
		// text.
		assertEquals(TestSupport.app().getString(R.string.config_activity_stats_null) + "\n", text(TestSupport.page(openAccount("Home id:1"), 0).getView()));
	}

	@Test
	public void historyQueryEndsQuietlyWhenTheScreenIsLeftFirst() throws Exception {
		TestSupport.installProvider("ab-test-demo");
		refreshedDemoAccount(PreferencesKeys.UPDATE_STATUS_OK);
		// The history table is emptied so that the query finds nothing and takes its no-data path.
		new DbOpenHelper(TestSupport.app(), 1, "balance").getWritableDatabase().delete(DbOpenHelper.TABLE_NAME, null, null);
		TestSupport.startMain();
		AccountConfigureActivity a = openAccount("Home id:1");
		final List<Runnable> queries = new ArrayList<Runnable>();
		// The executor is replaced after the account screen is open, so the history query is the
		// first captured task and is run by hand only after its page is removed.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				queries.add(r);
			}
		});
		Fragment page = TestSupport.page(a, 0);
		ListView l = find(page.getView(), ListView.class);
		find(l.getAdapter().getView(l.getHeaderViewsCount(), null, l), Button.class).performClick();
		a.getSupportFragmentManager().beginTransaction().remove(page).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		// the empty history's no-data text is read after the page has left its activity
		queries.get(0).run();
		// Idling delivers the query's result to the main thread; the test passes if that step
		// throws nothing.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void failedRefreshOpensDetailsAndBugReportMailsThem() throws Exception {
		TestSupport.installProvider("ab-test-demo");
		// A failed refresh with stored debug info and a provider log at providers_logs/<id>.txt.
		refreshedDemoAccount(PreferencesKeys.UPDATE_STATUS_ERROR);
		AccountScreenTest.account(1).edit().putString(PreferencesKeys.PREFS_UPDATE_DEBUGINFO, "Неверный пароль").putString("login", "user1")
				.putString("password", "secret").commit();
		File log = new File(TestSupport.app().getApplicationInfo().dataDir + "/providers_logs/1.txt");
		log.getParentFile().mkdirs();
		FileWriter w = new FileWriter(log);
		w.write("GET /balance\n");
		w.close();
		TestSupport.startMain();
		AccountConfigureActivity a = openAccount("Home id:1");
		String details = "Неверный пароль\n\nGET /balance";
		// Opening an account with an error status shows the details dialog straight away: debug
		// info, a blank line, then the log, without the file's final newline.
		assertEquals(details, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The Details menu item shows the same text again.
		AccountScreenTest.menu(a, R.string.menu_details);
		assertEquals(details, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		AccountScreenTest.menu(a, R.string.menu_bugreport);
		Intent chooser = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The bug report is a chooser that wraps the mail intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ivan@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[1]);
		// The body is the encoded JSON of the provider settings, a dashed separator, then the same
		// details. site and type appear with values even though this test stored only login and
		// password.
		assertEquals(Codec.encodeXOR("{\"login\":\"user1\",\"password\":\"secret\",\"site\":\"\",\"type\":\"private\"}")
				+ "\n-------------------------------------\n" + details, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void oldProviderAccountShowsStoredBalancesAndCannotBeConfigured() throws Exception {
		TestSupport.installProvider("test_old");
		AccountScreenTest.account(1).edit().putString(PreferencesKeys.PREFS_PROFILE, "test_old").putString(PreferencesKeys.PREFS_PROFILE_NAME, "Старый оператор")
				.putString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, "Old").putInt(PreferencesKeys.PREFS_STATUS_ICON, PreferencesKeys.UPDATE_STATUS_OK)
				.putString("БалансBalance", "12.5").putFloat("БалансCurrentChange", -1f).putString("БонусыBalance", "3").commit();
		// This history database is opened with the index 0 rather than a counter id.
		SQLiteDatabase db = new DbOpenHelper(TestSupport.app(), 1, 0).getWritableDatabase();
		row(db, 2024, 3, 5, "12.5", "-1.00", 0);
		db.close();
		TestSupport.startMain();
		AccountConfigureActivity a = openAccount("Old id:1");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// An old provider's account opens with a warning dialog and stays on the statistics page;
		// its settings page holds only the text that it cannot be configured.
		assertTrue(shadowOf(warning).getMessage().toString().startsWith("Вы используете старого провайдера."));
		assertEquals(0, AccountConfigureActivity.mPager.getCurrentItem());
		assertTrue(text(TestSupport.page(a, 1).getView()).startsWith("Настройка данного аккаунта невозможна"));
		String[] s = statistics(a);
		assertEquals("2", s[3]);
		// Two rows, one for each stored balance; the figures carry no currency, and the change
		// label ends with a colon.
		assertTrue(s[1], s[1].startsWith("Баланс: 12.50\nПоследнее изменение: -1.00\n"));
		// The history header differs from the new-provider one, and its lines carry no update-type
		// label.
		assertTrue(s[2], s[2].endsWith("История запросов\n05.03.2024 09:15:00:  12.5  (-1.00)\n"));
	}
}
