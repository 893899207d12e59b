/*
 * Exercises the main screen's accounts list against accounts written straight into preferences
 * files and history databases. account() builds an account as saving and refreshing leave it, with
 * two history rows. Helpers read row texts, colours and status icons from the list's child views.
 * longPress drives the contextual action mode: it long-clicks a row, unwraps the action-bar menu,
 * performs the titled action and confirms it. The tests cover row rendering and tap, row recycling
 * for an old provider, delete, clear, backup followed by restore, and failed restores.
 */
package com.rentero.balance;

import static com.rentero.balance.PreferencesKeys.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The accounts page: rows, tap, long-press delete / backup / clear; restore from the menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	MainActivity activity;
	Context app = TestSupport.app();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.installProvider("ab-test-demo");
		// Backup and restore work in external storage, so every test starts with it marked as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** An account as saving and refreshing leave it: the balance chosen in slot 1 past an auto slot. */
	SharedPreferences account(int id, String name, String date, int status) {
		// Mode 0 is MODE_PRIVATE; the file name is the account id.
		SharedPreferences p = app.getSharedPreferences(String.valueOf(id), 0);
		// Slot 0 is on auto and slot 1 holds balance, yet the row's first figure is still the
		// balance: 120.5 with its currency, plus day income 20 and expense -5.
		p.edit().putString(PREFS_PROFILE, "ab-test-demo").putString(PREFS_PROFILE_NAME, "Demo").putString(PREFS_CUSTOM_PROFILE_NAME, name)
				.putString("counter0", "--auto--").putString("counter1", "balance").putString("balance" + PREFS_BALANCE, "120.5")
				.putString(PREFS_COUNTER_PREFIX + "currency", "руб").putFloat("balance" + PREFS_BALANCE_DAY_INCOME, 20)
				.putFloat("balance" + PREFS_BALANCE_DAY_EXPENSE, -5).putString(PREFS_DATE, date).putString(PREFS_TIME, "9:15")
				.putInt(PREFS_STATUS_ICON, status).putString(PREFS_UPDATE_DEBUGINFO, "Неверный пароль").commit();
		SQLiteDatabase db = new DbOpenHelper(app, id, "balance").getWritableDatabase();
		// Two history rows, for the 1st and 2nd of May 2024 with balances 101 and 102, so
		// history(id) is 2 while the database is intact.
		for (int day = 1; day <= 2; day++) {
			ContentValues cv = new ContentValues();
			cv.put(DbOpenHelper.YEAR, 2024);
			cv.put(DbOpenHelper.MONTH, 5);
			cv.put(DbOpenHelper.DAY, day);
			cv.put(DbOpenHelper.BALANCE, String.valueOf(100 + day));
			cv.put(DbOpenHelper.BALANCE_CURRENT_CHANGE, "1.00");
			db.insert(DbOpenHelper.TABLE_NAME, null, cv);
		}
		db.close();
		return p;
	}

	long history(int id) {
		SQLiteDatabase db = new DbOpenHelper(app, id, "balance").getReadableDatabase();
		// Counts every row in the table, whichever counter column it holds.
		long n = DatabaseUtils.queryNumEntries(db, DbOpenHelper.TABLE_NAME);
		db.close();
		return n;
	}

	ListView list() {
		return MainActivityAccountsListFragment.fr.getListView();
	}

	String text(int row, int id) {
		// The child index is used as the adapter position, which holds only while the list's first
		// child is position 0.
		return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
	}

	int color(int row, int id) {
		return ((TextView) list().getChildAt(row).findViewById(id)).getCurrentTextColor();
	}

	int icon(int row) {
		return shadowOf(((ImageView) list().getChildAt(row).findViewById(R.id.RowUpdateStatus)).getDrawable()).getCreatedFromResId();
	}

	String count() {
		return MainActivityAccountsListFragment.ProfilesCount.getText().toString();
	}

	/** Long-presses a row, picks the action titled title and answers yes. */
	void longPress(int row, int title) {
		ListView list = list();
		// The listener is called directly; the action mode it opens is kept in the static mMode.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		// The ActionBarSherlock wrapper is unwrapped to a framework MenuBuilder so the item can be
		// performed as a tap would; the menu must hold exactly three actions.
		Menu menu = ((MenuWrapper) MainActivityAccountsListFragment.mMode.getMenu()).unwrap();
		assertEquals(3, menu.size());
		((MenuBuilder) menu).performItemAction(TestSupport.findMenuItem(menu, activity.getString(title)), 0);
		// Each of these actions asks for confirmation, and the positive button carries it out.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void rowsShowFiguresStatusAndDateAndTapOpensAccount() {
		long now = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(now); // the rows take today from the device clock
		account(5, "Work", "01.02.2020", UPDATE_STATUS_ERROR);
		// Dated today and successful, so Home shows only its time; Work has an old date and an
		// error status.
		account(3, "Home", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(now)), UPDATE_STATUS_OK);
		activity = TestSupport.startMain().get();
		assertEquals(activity.getString(R.string.main_activity_accounts_in_db) + " 2", count());
		assertEquals("Home", text(0, R.id.RowCustomProfileName));
		assertEquals("120.50 руб", text(0, R.id.RowBalance1));
		assertEquals("20.00 руб", text(0, R.id.RowBalanceIncome));
		assertEquals("-5.00 руб", text(0, R.id.RowBalanceExpense));
		assertEquals("9:15", text(0, R.id.RowLastUpdate));
		// Today's update shows its time in white; an older one shows day/month, here "01/02", in
		// yellow.
		assertEquals(Color.WHITE, color(0, R.id.RowLastUpdate));
		assertEquals("Demo", text(0, R.id.RowProfile));
		assertEquals(R.drawable.widget_ok, icon(0));
		assertEquals("Work", text(1, R.id.RowCustomProfileName));
		assertEquals("01/02", text(1, R.id.RowLastUpdate));
		assertEquals(Color.YELLOW, color(1, R.id.RowLastUpdate));
		// With an error status the provider column shows the stored debug info in red next to the
		// error icon.
		assertEquals("Неверный пароль", text(1, R.id.RowProfile));
		assertEquals(Color.RED, color(1, R.id.RowProfile));
		assertEquals(R.drawable.widget_error, icon(1));

		list().performItemClick(list().getChildAt(1), 1, 1);
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(AccountConfigureActivity.class.getName(), started.getComponent().getClassName());
		// Tapping row 1 opens the account screen for that row's id, 5.
		assertEquals(5, started.getIntExtra(INTENT_PROFILE_ID, 0));
	}

	@Test
	public void oldProviderWithoutBalancesClearsFiguresOfRecycledRow() throws Exception {
		// installProvider returns the provider's folder; its description file is overwritten with
		// a name and version.
		File description = new File(TestSupport.installProvider("test_old"), "description.txt");
		FileWriter w = new FileWriter(description);
		w.write("<Name>Старый оператор</Name>\n<Version>3</Version>\n");
		w.close();
		account(3, "Home", "05.03.2024", UPDATE_STATUS_OK);
		app.getSharedPreferences("5", 0).edit().putString(PREFS_PROFILE, "test_old").putString(PREFS_PROFILE_NAME, "Старый оператор")
				.putString(PREFS_CUSTOM_PROFILE_NAME, "Old").commit();
		activity = TestSupport.startMain().get();
		assertEquals("120.50 руб", text(0, R.id.RowBalance1));
		// Row 0's view, which already shows Home's figures, is passed as convertView for position
		// 1; the old account stores no balances, so the adapter has to blank the figure and hide
		// the changes layout rather than leave Home's values.
		View row = list().getAdapter().getView(1, list().getChildAt(0), list());
		assertEquals("Old", ((TextView) row.findViewById(R.id.RowCustomProfileName)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.RowBalance1)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.RowBalanceChangesLayout).getVisibility());
	}

	@Test
	public void deleteRemovesAccountFileHistoryLogsAndNotification() throws Exception {
		account(3, "Home", "05.03.2024", UPDATE_STATUS_OK);
		account(5, "Work", "05.03.2024", UPDATE_STATUS_OK);
		// Per-account logs are named <id>.txt in two folders under the app's data directory.
		File[] logs = {new File(app.getApplicationInfo().dataDir + "/ErrorLog/3.txt"), new File(app.getApplicationInfo().dataDir + "/providers_logs/3.txt")};
		for (File log : logs) {
			log.getParentFile().mkdirs();
			new FileWriter(log).close();
		}
		activity = TestSupport.startMain().get();
		// Posts a notification whose id is the account id, 3.
		UpdateService.AddNotif(app, "t", "Home", "120.50", false, null, 3);
		longPress(0, R.string.menu_delete_account);
		// Deleting removes <id>.xml, the "<id>_balance" history database, both logs and the
		// notification; account 5's file and history stay.
		assertFalse(new File(UpdateService.getSharedPreferencesDir(app) + "3.xml").exists());
		assertFalse(app.getDatabasePath("3_balance").exists());
		assertFalse(logs[0].exists() || logs[1].exists());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));
		assertEquals(1, list().getCount());
		assertEquals(activity.getString(R.string.main_activity_accounts_in_db) + " 1", count());
		assertTrue(new File(UpdateService.getSharedPreferencesDir(app) + "5.xml").exists());
		assertEquals(2, history(5));
	}

	@Test
	public void clearResetsHistoryFiguresAndCounterSlots() {
		SharedPreferences p = account(3, "Home", "05.03.2024", UPDATE_STATUS_OK);
		// A second counter-prefixed value shows that clearing removes every such entry, not only
		// the currency.
		p.edit().putString(PREFS_COUNTER_PREFIX + "__tariff", "Basic").commit();
		activity = TestSupport.startMain().get();
		longPress(0, R.string.menu_clear_account);
		assertFalse(app.getDatabasePath("3_balance").exists());
		// Day income and expense are written back as 0 rather than removed, since a missing key
		// would return the -1 default; the balance is removed, all ten slots go back to auto and
		// the custom name stays.
		assertEquals(0f, p.getFloat("balance" + PREFS_BALANCE_DAY_INCOME, -1), 0);
		assertEquals(0f, p.getFloat("balance" + PREFS_BALANCE_DAY_EXPENSE, -1), 0);
		assertFalse(p.contains("balance" + PREFS_BALANCE));
		assertFalse(p.contains(PREFS_COUNTER_PREFIX + "currency") || p.contains(PREFS_COUNTER_PREFIX + "__tariff"));
		for (int i = 0; i < 10; i++) assertEquals("--auto--", p.getString("counter" + i, null));
		assertEquals("Home", p.getString(PREFS_CUSTOM_PROFILE_NAME, null));
	}

	@Test
	public void backupThenRestoreBringsAccountBackAsNewOneWithHistory() throws Exception {
		account(3, "Home", "05.03.2024", UPDATE_STATUS_OK);
		activity = TestSupport.startMain().get();
		longPress(0, R.string.menu_backup_account);
		// Backups are named "<custom name>_<id>", with one XML file for the settings and one
		// "(<counter>).db" file per history database; the toast names the backup.
		TestSupport.waitForToast("Home_3");
		File dir = new File(Environment.getExternalStorageDirectory(), "AcmeApps/Balance widget/Backup");
		assertTrue(new File(dir, "Home_3.xml").exists());
		File history = new File(dir, "Home_3(balance).db");
		long size = history.length();
		assertTrue(size > 0);
		// a second backup replaces the first
		ShadowToast.reset();
		longPress(0, R.string.menu_backup_account);
		TestSupport.waitForToast("Home_3");
		// The same size after a second backup shows the history file was overwritten, not appended
		// to.
		assertEquals(size, history.length());

		TestSupport.clickMenu(activity, R.string.menu_restore);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Restore runs in the background; the list reaches two entries once the copy is added
		// under a new id.
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean done() {
				return MainActivityAccountsListFragment.AdapterList.size() == 2;
			}
		}, 5000);
		assertEquals("Home id:1", MainActivityAccountsListFragment.AdapterList.get(0));
		assertEquals("120.5", app.getSharedPreferences("1", 0).getString("balance" + PREFS_BALANCE, null));
		// The restored account, id 1 here, gets back its stored balance string and both history
		// rows.
		assertEquals(2, history(1));
	}

	@Test
	public void restoreNeedsBackupFolderAndInstalledProvider() throws Exception {
		activity = TestSupport.startMain().get();
		TestSupport.clickMenu(activity, R.string.menu_restore);
		// With no backup folder, restore shows only a toast.
		assertEquals(activity.getString(R.string.toast_no_saved_accounts), ShadowToast.getTextOfLatestToast());

		File dir = new File(Environment.getExternalStorageDirectory(), "AcmeApps/Balance widget/Backup");
		dir.mkdirs();
		// A minimal backup in the SharedPreferences XML format whose Profile names a provider that
		// is not installed.
		FileWriter w = new FileWriter(new File(dir, "Old_7.xml"));
		w.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n<string name=\"Profile\">ab-missing</string>\n"
				+ "<string name=\"CustomProfileName\">Old</string>\n</map>\n");
		w.close();
		TestSupport.clickMenu(activity, R.string.menu_restore);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.waitForToast(activity.getString(R.string.main_activity_restore_account_error));
		// The restore fails with a toast and a dialog that names the missing provider, and no
		// account is created.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ab-missing"));
		assertTrue(UpdateService.getAllIDs(app).isEmpty());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Confirming that dialog opens the providers catalog, where the missing provider can be
		// installed.
		assertEquals(ProvidersCatalogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
