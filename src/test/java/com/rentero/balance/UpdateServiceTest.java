/*
 * Drives the app through Robolectric as a user would, to check three things UpdateService looks
 * after: the pro licence, the start-up password screen and account ids. Most tests start
 * MainActivity and then read what it launched from the shadow application's queue of started
 * activities. Each getNextStartedActivity call takes one intent off that queue, so the order of
 * these calls matters. The helpers passwordScreen, ok and newAccountId wrap those steps and assert
 * which screen came up before handing it back.
 */
package com.rentero.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** UpdateService's jobs from the app's start: licence gating, password protection, account ids. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
	static final String STORE = "https://play.google.com/store/apps/details?id=com.rentero.balance.pro";

	@Before
	public void setUp() {
		// reset is also called between starts inside the password test, and the stored password is
		// still there afterwards, so it leaves the default preferences in place.
		TestSupport.reset();
	}

	// ---- licence gating

	@Test
	public void unlicensedOffersGoPro() {
		MainActivity main = TestSupport.startMain().get();
		TestSupport.clickMenu(main, R.string.menu_go_pro);
		// The menu item only starts an activity, so its intent is read back from the shadow
		// application rather than from any view.
		Intent store = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
	}

	@Test
	public void onlyResponseOkLicenses() {
		MainActivity main = TestSupport.startMain().get();
		Intent result = new Intent("com.rentero.balance.checklicense.result");
		main.sendBroadcast(result);
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before
		// isLicensed is read.
		ShadowLooper.idleMainLooper();
		assertFalse(UpdateService.isLicensed(main));
		TestSupport.license();
		assertTrue(UpdateService.isLicensed(main));
		// A set Response other than the accepted one turns an existing licence off, not merely
		// leaves it unset.
		main.sendBroadcast(result.putExtra("Response", 0x0231));
		ShadowLooper.idleMainLooper();
		assertFalse(UpdateService.isLicensed(main));
		// a licence left from a key app that is no longer installed ends at the next start
		TestSupport.license();
		shadowOf(main.getPackageManager()).removePackage(TestSupport.KEY_APP);
		TestSupport.startMain();
		assertFalse(UpdateService.isLicensed(main));
	}

	// ---- password protection

	@Test
	public void firstStartOffersPasswordUntilDeclined() {
		TestSupport.startMainAsIs();
		PasswordProtectActivity p = passwordScreen();
		p.findViewById(R.id.buttonCancel).performClick();
		// Cancel on a first start doesn't just close: it asks whether to turn protection off,
		// showing the password_disable message.
		AlertDialog decline = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(p.getString(R.string.password_activity_password_disable), shadowOf(decline).getMessage().toString());
		// The negative answer closes the screen but keeps the offer, so the next start queues the
		// password screen again, which passwordScreen asserts.
		TestSupport.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(p.isFinishing());

		TestSupport.startMainAsIs();
		passwordScreen().findViewById(R.id.buttonCancel).performClick();
		// The positive answer ends the offer: the following start queues no activity, so
		// getNextStartedActivity gives null.
		TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		TestSupport.startMainAsIs();
		assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
	}

	@Test
	public void setPasswordThenNextStartAsksForIt() {
		TestSupport.startMainAsIs();
		PasswordProtectActivity p = passwordScreen();
		// ok returns the toast text, so each case checks why OK was refused or accepted: an empty
		// confirm, a mismatch, then a match.
		assertToast(R.string.password_activity_password_empty, ok(p, "1234", ""));
		assertToast(R.string.password_activity_password_mismatched, ok(p, "1234", "4321"));
		assertToast(R.string.password_activity_password_setupped, ok(p, "1234", "1234"));
		assertTrue(p.isFinishing());
		// what is stored doesn't give the password back
		assertNotEquals("1234", new AccountsTools().XOR(storedPassword().getBytes()));

		TestSupport.reset();
		MainActivity main = TestSupport.startMainAsIs().get();
		// With a password stored, the screen opens in enter mode: the title changes and the
		// confirm field is hidden.
		p = passwordScreen();
		assertEquals(p.getString(R.string.password_activity_password_enter), p.PasswordTitle.getText().toString());
		assertEquals(View.GONE, p.ConfirmEnterEditText.getVisibility());
		// Cancel in enter mode finishes MainActivity too, so the app can't be used without the
		// password.
		p.findViewById(R.id.buttonCancel).performClick();
		assertTrue(main.isFinishing());

		TestSupport.reset();
		main = TestSupport.startMainAsIs().get();
		p = passwordScreen();
		// A wrong password keeps the screen open; the right one closes it while MainActivity keeps
		// running.
		assertToast(R.string.password_activity_password_wrong, ok(p, "4321", ""));
		assertFalse(p.isFinishing());
		ok(p, "1234", "");
		assertTrue(p.isFinishing());
		assertFalse(main.isFinishing());
		TestSupport.startMainAsIs();
		assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());

		// a password stored by an earlier version as its XOR is still accepted, then stored hashed
		UpdateService.DefaultSharedPreferences.edit().putString(PreferencesKeys.PREFS_PASS, new AccountsTools().XOR("1234".getBytes())).commit();
		TestSupport.reset();
		TestSupport.startMainAsIs();
		p = passwordScreen();
		ok(p, "1234", "");
		assertTrue(p.isFinishing());
		assertNotEquals("1234", new AccountsTools().XOR(storedPassword().getBytes()));
	}

	/**
	 * Gives the raw stored string, or null when no password is set.
	 */
	static String storedPassword() {
		return UpdateService.DefaultSharedPreferences.getString(PreferencesKeys.PREFS_PASS, null);
	}

	@Test
	public void resetPasswordFromMenuClearsIt() {
		MainActivity main = TestSupport.startMainAsIs().get();
		ok(passwordScreen(), "1234", "1234");
		TestSupport.clickMenu(main, R.string.menu_reset_pass);
		// The reset needs the dialog confirmed; the screen it queues is back in set-up mode, which
		// the visible confirm field shows.
		TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, passwordScreen().ConfirmEnterEditText.getVisibility());
	}

	// ---- account ids

	@Test
	public void newAccountGetsFreshIdAndDeletedIdsGo() throws Exception {
		TestSupport.installProvider("ab-test-demo");
		account(1);
		account(2);
		// Account files are named by their numeric id; this widget file points at account 1 but
		// must not be listed as an account itself.
		TestSupport.app().getSharedPreferences("widget_5", 0).edit().putInt(PreferencesKeys.PREFS_PROFILE_ID_IN_WIDGET, 1).commit();
		MainActivity main = TestSupport.startMain().get();
		assertEquals(Arrays.asList(1, 2), UpdateService.getAllIDs(main));
		// With ids 1 and 2 taken, the new account gets 3.
		assertEquals(3, newAccountId());

		new AccountsTools().deleteAccount(main, "1");
		assertEquals(Arrays.asList(2), UpdateService.getAllIDs(main));
		// Deleting removes the account's preference file from the directory, not just its id.
		assertEquals(1, MainActivityAccountsListFragment.findAllProfilesInDir(main).size());
		// After 1 is deleted, the new account gets 1 back: a freed id is reused rather than the
		// highest plus one.
		assertEquals(1, newAccountId());
	}

	static void account(int id) {
		// One preference file named by the id holds the account.
		TestSupport.app().getSharedPreferences(String.valueOf(id), 0).edit().putString(PreferencesKeys.PREFS_PROFILE, "ab-test-demo")
				.putString(PreferencesKeys.PREFS_PROFILE_NAME, "Demo").putString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, "Demo " + id).commit();
	}

	/** Taps the installed provider on the providers page and returns the id the new account screen gets. */
	static int newAccountId() {
		// The providers page is reached through a static fragment field, so MainActivity must
		// already be started; position 0 is the only installed provider.
		ListView list = ((ListFragment) MainActivityProvidersListFragment.fr).getListView();
		list.performItemClick(list, 0, 0);
		Intent start = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(AccountConfigureActivity.class.getName(), start.getComponent().getClassName());
		// -1 stands for a missing extra and fails the caller's comparison.
		return start.getIntExtra(PreferencesKeys.INTENT_PROFILE_ID, -1);
	}

	static PasswordProtectActivity passwordScreen() {
		Intent start = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(PasswordProtectActivity.class.getName(), start.getComponent().getClassName());
		// The queued intent is replayed into an activity built by Robolectric, so the screen sees
		// the extras the app sent.
		return Robolectric.buildActivity(PasswordProtectActivity.class, start).setup().get();
	}

	/** Fills the password fields and presses OK; returns the toast shown, if any. */
	static String ok(PasswordProtectActivity p, String pass, String confirm) {
		// Clearing earlier toasts makes a press that shows none return null instead of stale text.
		ShadowToast.reset();
		p.PasswordEditText.setText(pass);
		p.ConfirmEnterEditText.setText(confirm);
		p.findViewById(R.id.buttonOk).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	static void assertToast(int res, String toast) {
		assertEquals(TestSupport.app().getString(res), toast);
	}
}
