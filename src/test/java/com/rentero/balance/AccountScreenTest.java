/*
 * Drives a brand-new account through its configuration screen under Robolectric. Each test resets
 * the app, installs the demo provider and starts the main screen, and most then open the account
 * screen by tapping that provider on the providers page. The static helpers open an activity from
 * an intent, fetch the settings page, tap preference rows, pick options-menu items and read an
 * account's preferences file, and other test classes reuse them. After each UI action the main
 * looper is idled so that posted work, dialogs and toasts exist before the assertions run. The
 * tests cover settings written as they change, saving from the menu, Back with and without a
 * chosen provider, and the hourly schedule dialog.
 */
package com.rentero.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** A new account from the providers page: its settings page, save, Back, the schedule dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
	@Before
	public void setUp() throws Exception {
		// Reset runs first and the provider is installed before the main screen starts, because
		// openFromProviders taps row 0 of the providers list and expects the demo provider there.
		TestSupport.reset();
		TestSupport.installProvider("ab-test-demo");
		TestSupport.startMain();
	}

	/** Taps the provider on the providers page and starts the account screen it asks for. */
	static AccountConfigureActivity openFromProviders() {
		// Page 1 of the main pager is the providers page; idling lets its fragment publish the
		// static fr before the click reads it.
		MainActivity.mIndicator.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		MainActivityProvidersListFragment.fr.getListView().performItemClick(null, 0, 0);
		// Robolectric only records the intent the tap asked to start, so the account screen is
		// built here from that intent.
		return open(shadowOf(TestSupport.app()).getNextStartedActivity());
	}

	static AccountConfigureActivity open(Intent intent) {
		// setup() takes the activity through create, start and resume; the idle that follows lets
		// its pager pages and any posted work finish.
		AccountConfigureActivity a = Robolectric.buildActivity(AccountConfigureActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	static AccountPreferenceFragment settings(AccountConfigureActivity a) {
		// The account screen's pager holds statistics at page 0 and these settings at page 1.
		return (AccountPreferenceFragment) TestSupport.page(a, 1);
	}

	/** Clicks a preference's row in the settings list, as a tap does. */
	static void click(AccountPreferenceFragment f, String key) {
		Preference p = f.findPreference(key);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		// Rows are matched by identity with the Preference object, and the position is passed as
		// both position and id; an unknown key clicks nothing and raises no error.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p) list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Selects the options menu item with that title. */
	static void menu(Activity a, int title) {
		// The menu is filled by the activity's own onCreatePanelMenu, and items are matched by
		// their shown text against the string resource, so every item with that title is selected.
		Menu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().toString().equals(a.getString(title)))
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.getItem(i));
		ShadowLooper.idleMainLooper();
	}

	static SharedPreferences account(int id) {
		// Each account's settings live in a preferences file named after its numeric id, for
		// example "1" for account 1.
		return TestSupport.app().getSharedPreferences(String.valueOf(id), Context.MODE_PRIVATE);
	}

	@Test
	public void newAccountSettingsPersistAndSaveFromMenuStartsRefresh() {
		final List<Runnable> refreshes = new ArrayList<Runnable>();
		// The replacement executor only records tasks, so the refresh that save starts is counted
		// but never run.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				refreshes.add(r);
			}
		});
		AccountConfigureActivity a = openFromProviders();
		// A new account opens on page 1, the settings, instead of the statistics page.
		assertEquals(1, AccountConfigureActivity.mPager.getCurrentItem());
		AccountPreferenceFragment f = settings(a);
		assertEquals("Demo", f.findPreference("stats_account_set").getTitle());
		assertTrue(f.findPreference("password") instanceof EditTextPreference);
		assertEquals("Частный", f.findPreference("type").getSummary());
		assertTrue(f.findPreference("UpdateOnWiFi").isEnabled());
		// Entries and values line up one to one: "" hides the slot, "--auto--" chooses
		// automatically, and each remaining value is a counter id of the provider. Entries are
		// read from slot 9 and values from slot 0.
		assertEquals(Arrays.asList("Не показывать", "Автоматически", "Баланс [???]", "Бонусы [???]", "Валюта [???]", "Действует до [???]", "Тариф [???]"),
				Arrays.asList(((ListPreference) f.findPreference("counter9")).getEntries()));
		assertEquals(Arrays.asList("", "--auto--", "balance", "bonus", "currency", "till", "__tariff"),
				Arrays.asList(((ListPreference) f.findPreference("counter0")).getEntryValues()));
		EditTextPreference custom = (EditTextPreference) f.findPreference(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME);
		// Until a custom name is typed, its summary shows the provider's name.
		assertEquals("Demo", custom.getSummary());

		((EditTextPreference) f.findPreference("login")).setText("user1");
		((ListPreference) f.findPreference("counter0")).setValue("bonus");
		custom.setText("Home");
		// These summaries and stored values are checked before any save, so each change reaches
		// account 1's file as soon as it is set.
		assertEquals("Логин: user1", f.findPreference("login").getSummary());
		assertEquals("Бонусы [???]", f.findPreference("counter0").getSummary());
		assertEquals("Home", custom.getSummary());
		SharedPreferences pr = account(1);
		assertEquals("user1", pr.getString("login", null));
		assertEquals("bonus", pr.getString("counter0", null));

		// Save finishes the screen, stores the provider id, lists the account as "<custom name>
		// id:<id>", marks its status as queued and queues exactly one refresh task.
		menu(a, R.string.config_activity_save_button);
		assertTrue(a.isFinishing());
		assertEquals("ab-test-demo", pr.getString(PreferencesKeys.PREFS_PROFILE, null));
		assertEquals("Home", pr.getString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, null));
		assertEquals(Arrays.asList("Home id:1"), MainActivityAccountsListFragment.AdapterList);
		assertEquals(PreferencesKeys.UPDATE_STATUS_QUEUE, pr.getInt(PreferencesKeys.PREFS_STATUS_ICON, -1));
		assertEquals(1, refreshes.size());
	}

	@Test
	public void backAsksToSaveAndWithoutProviderSaveOnlyWarns() {
		AccountConfigureActivity a = openFromProviders();
		// the status-bar line of the unsaved account: its notification opens the account screen
		click(settings(a), PreferencesKeys.PREFS_SHOW_IN_STATUSBAR);
		SharedPreferences pr = account(1);
		// Back on an unsaved account opens the save-changes dialog; the neutral button leaves
		// without saving, so no provider is stored and the rebuilt list stays empty.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.dialog_save_changes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
		assertNull(pr.getString(PreferencesKeys.PREFS_PROFILE, null));
		// SetAdapter rebuilds AdapterList from the stored accounts.
		MainActivityAccountsListFragment.SetAdapter();
		assertTrue(MainActivityAccountsListFragment.AdapterList.isEmpty());

		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is a PendingIntent; its saved intent reopens account 1
		// without passing through the providers page, so save only shows the missing-provider
		// toast and keeps the screen open.
		AccountConfigureActivity b = open(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent());
		menu(b, R.string.config_activity_save_button);
		assertEquals(b.getString(R.string.toast_you_must_select_povider), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		assertNull(pr.getString(PreferencesKeys.PREFS_PROFILE, null));

		AccountConfigureActivity c = openFromProviders();
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button of the same dialog saves, and the account appears under the
		// provider's own name with the id held in AccountID.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(c.isFinishing());
		assertEquals(Arrays.asList("Demo id:" + AccountConfigureActivity.AccountID), MainActivityAccountsListFragment.AdapterList);
	}

	@Test
	public void scheduleDialogStoresHoursAndSetsAlarm() {
		// Hour N's schedule is the default-preferences string "scheduled" + N, made of
		// "|id:<account>" entries joined end to end.
		SharedPreferences defaults = UpdateService.DefaultSharedPreferences;
		// account 12's entries are whole entries of their own, not account 1's
		defaults.edit().putString("scheduled0", "|id:12").putString("scheduled7", "|id:5").putString("scheduled9", "|id:12").commit();
		AccountPreferenceFragment f = settings(openFromProviders());
		// a new account is first scheduled at 00:00
		assertEquals("|id:12|id:1", defaults.getString("scheduled0", null));
		click(f, "SetupSchedule");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView hours = d.getListView();
		// The dialog's checked rows mirror the stored hours: hour 0 holds id:1, hour 7 does not.
		assertTrue(hours.isItemChecked(0));
		assertFalse(hours.isItemChecked(7));
		// Tapping toggles: hour 0 is unchecked and hours 7 and 9 are checked.
		shadowOf(d).clickOnItem(0);
		shadowOf(d).clickOnItem(7);
		shadowOf(d).clickOnItem(9);
		TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Removing "id:1" from "|id:12|id:1" leaves "|id:12|", while hours 7 and 9 each get
		// "|id:1" appended after their existing entry.
		assertEquals("|id:12|", defaults.getString("scheduled0", null));
		assertEquals("|id:5|id:1", defaults.getString("scheduled7", null));
		assertEquals("|id:12|id:1", defaults.getString("scheduled9", null));
		AlarmManager am = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// Confirming sets a repeating alarm with an hourly interval whose PendingIntent carries
		// the scheduled-update action.
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		assertEquals(PreferencesKeys.ACTION_SCHEDULED_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
	}
}
