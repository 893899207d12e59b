/*
 * Checks an account's notification rules end to end under Robolectric. Account 1 is seeded into
 * preferences with the demo provider, the main screen is started, and the account's settings
 * fragment is opened. Without a license, the add-rule and balance-notification preferences are
 * disabled and adding opens no dialog. After license() both work: two rules are added through
 * addRule, and their stored keys and summaries are checked. Each rule's toggle then opens a
 * confirmation dialog, whose OK disables the rule and whose Cancel deletes it.
 */
package com.rentero.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account's notification rules: pro only; added for a numeric and a date counter, disabled, deleted. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
	@Before
	public void setUp() throws Exception {
		// Clears the app's statics before the provider and preferences are written, so no state
		// from an earlier test carries over.
		TestSupport.reset();
		TestSupport.installProvider("ab-test-demo");
		// Account 1 is stored as configured, with an OK status icon and a balance of 12.5, under
		// the custom name Home. That is why openAccount finds it as "Home id:1".
		AccountScreenTest.account(1).edit().putString(PreferencesKeys.PREFS_PROFILE, "ab-test-demo").putString(PreferencesKeys.PREFS_PROFILE_NAME, "Demo")
				.putString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, "Home").putBoolean(PreferencesKeys.IsAccountAlreadyConfigured, true)
				.putInt(PreferencesKeys.PREFS_STATUS_ICON, PreferencesKeys.UPDATE_STATUS_OK).putString("balanceBalance", "12.5").commit();
		TestSupport.startMain();
	}

	/** Fills the add-rule dialog: the counter, the action and the threshold, then OK. */
	static void addRule(AccountPreferenceFragment f, int counter, int action, String value) {
		// Relies on the fragment being licensed: otherwise no dialog opens, and
		// getLatestAlertDialog would return null or an older dialog.
		AccountScreenTest.click(f, "AddNotification");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.dialogCountersSpinner)).setSelection(counter);
		// Idling lets the spinner's selection listener run on the main looper before the next
		// spinner or the threshold field is read.
		ShadowLooper.idleMainLooper();
		((Spinner) d.findViewById(R.id.dialogCountersActionsSpinner)).setSelection(action);
		ShadowLooper.idleMainLooper();
		// A null value means the chosen counter and action take no typed threshold, so the field
		// must be hidden; otherwise it must be visible before text is entered.
		assertEquals(value == null ? View.GONE : View.VISIBLE, d.findViewById(R.id.editText1).getVisibility());
		if (value != null) ((EditText) d.findViewById(R.id.editText1)).setText(value);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void rulesAreProOnlyAndAreAddedDisabledAndDeleted() {
		// Before licensing, both keys are disabled and their summaries end with the pro-only
		// string.
		AccountPreferenceFragment f = AccountScreenTest.settings(AccountStatisticsTest.openAccount("Home id:1"));
		String proOnly = TestSupport.app().getString(R.string.config_activity_pro_only);
		for (String key : new String[] {"AddNotification", PreferencesKeys.PREFS_BALANCE_NOTIF_ENABLED}) {
			assertFalse(key, f.findPreference(key).isEnabled());
			assertTrue(key, f.findPreference(key).getSummary().toString().endsWith(proOnly));
		}
		AccountScreenTest.click(f, "AddNotification");
		// A click on the disabled preference opens no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The fragment is reopened after license() so that it is built with the licensed state.
		TestSupport.license();
		f = AccountScreenTest.settings(AccountStatisticsTest.openAccount("Home id:1"));
		assertTrue(f.findPreference("AddNotification").isEnabled());
		AccountScreenTest.click(f, PreferencesKeys.PREFS_BALANCE_NOTIF_ENABLED);
		// Rule 0 uses counter 0 (stored as "balance") with action 1 and threshold 100. Rule 1 uses
		// counter 2 (stored as "till"), which takes no typed value.
		addRule(f, 0, 1, "100");
		addRule(f, 2, 1, null);
		SharedPreferences pr = AccountScreenTest.account(1);
		// Each rule's fields are stored under a key prefix with the rule's index appended, so rule
		// 0 reads NOTIFICATION_COUNTER + 0 and rule 1 reads NOTIFICATION_COUNTER + 1.
		assertEquals("balance", pr.getString(PreferencesKeys.NOTIFICATION_COUNTER + 0, null));
		assertEquals(1, pr.getInt(PreferencesKeys.NOTIFICATION_ACTION + 0, -1));
		assertEquals(100L, pr.getLong(PreferencesKeys.NOTIFICATION_VAL + 0, -1));
		assertEquals("till", pr.getString(PreferencesKeys.NOTIFICATION_COUNTER + 1, null));
		// For the date counter the stored value is 86400000 = 24 × 60 × 60 × 1000 ms, one day,
		// which matches the second summary.
		assertEquals(86400000L, pr.getLong(PreferencesKeys.NOTIFICATION_VAL + 1, -1));
		PreferenceGroup rules = (PreferenceGroup) f.findPreference("notification_separator");
		assertEquals(2, rules.getPreferenceCount());
		Preference numeric = rules.getPreference(0), date = rules.getPreference(1);
		assertEquals("Если баланс: больше чем (100)", numeric.getSummary());
		assertEquals("Если действует до: за 1 день", date.getSummary());
		// New rules start enabled, both as a preference and in the stored flag.
		assertTrue(numeric.isEnabled() && pr.getBoolean(PreferencesKeys.NOTIFICATION_ENABLED + 1, false));

		AccountScreenTest.click(f, PreferencesKeys.NOTIFICATION_ENABLED + 0);
		assertEquals(TestSupport.app().getString(R.string.config_activity_dialog_notification),
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// OK keeps the rule but turns it off: its enabled flag becomes false while its set flag
		// stays true.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(pr.getBoolean(PreferencesKeys.NOTIFICATION_ENABLED + 0, true));
		assertTrue(pr.getBoolean(PreferencesKeys.NOTIFICATION_SET + 0, false));

		AccountScreenTest.click(f, PreferencesKeys.NOTIFICATION_ENABLED + 1);
		// Cancel removes rule 1: its set flag is cleared, and only the numeric rule's preference
		// stays in the group, as the same object.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(pr.getBoolean(PreferencesKeys.NOTIFICATION_SET + 1, true));
		assertEquals(1, rules.getPreferenceCount());
		assertSame(numeric, rules.getPreference(0));
	}
}
