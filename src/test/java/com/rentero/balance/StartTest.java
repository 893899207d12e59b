/*
 * Checks the main screen under Robolectric: the three pager pages and their titles, the action-bar
 * items per page, and the overflow list shown on the menu key. It also covers add-account with and
 * without installed providers, the about page in two locales and with the key app present, and the
 * bug-report mail. Each test resets the app's statics and starts MainActivity through TestSupport.
 * The menu is read through the ActionBarSherlock wrapper held in mMenu.
 */
package com.rentero.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen: pages, menus, add account, about page, bug report. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Set by each test and read by the menu and about helpers.
	 */
	MainActivity activity;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/** The action bar's items as the user sees them (top level). */
	List<String> menu() {
		// Unwraps to the native Menu; only its top-level items are read, in order, without
		// entering submenus.
		Menu m = ((MenuWrapper) activity.mMenu).unwrap();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < m.size(); i++) titles.add(m.getItem(i).getTitle().toString());
		return titles;
	}

	void showPage(int n) {
		// Switches pages through the indicator, then idles the looper so the page change and
		// whatever it posts run before the caller reads the menu or the fragments.
		MainActivity.mIndicator.setCurrentItem(n);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsPagesMenusAndOverflowOnMenuKey() {
		activity = TestSupport.startMain().get();
		// Three pages, titled in the order of the string array.
		assertEquals(3, activity.mTitleAdapter.getCount());
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.main_activity_pager_array)),
				Arrays.asList(activity.mTitleAdapter.getPageTitle(0), activity.mTitleAdapter.getPageTitle(1), activity.mTitleAdapter.getPageTitle(2)));
		// On page 0 the bar holds add, refresh-all, go-pro and the submenu, in that order.
		assertEquals(Arrays.asList(activity.getString(R.string.menu_add_account), activity.getString(R.string.menu_refresh_all),
				activity.getString(R.string.menu_go_pro), activity.getString(R.string.menu_submenu)), menu());
		// Showing the last page first lets its fragment be created before all three are looked up
		// by pager tag.
		showPage(2);
		assertTrue(TestSupport.page(activity, 0) instanceof MainActivityAccountsListFragment);
		assertTrue(TestSupport.page(activity, 1) instanceof MainActivityProvidersListFragment);
		assertTrue(TestSupport.page(activity, 2) instanceof MainActivityFragmentAbout);
		showPage(1);
		// On the providers page, add and refresh give way to the update check.
		assertEquals(Arrays.asList(activity.getString(R.string.main_activity_check_for_updates),
				activity.getString(R.string.menu_go_pro), activity.getString(R.string.menu_submenu)), menu());

		// The menu key opens the overflow as a list popup, whose adapter holds the submenu's items
		// in order.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
		ListAdapter shown = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < shown.getCount(); i++) titles.add(((MenuItem) shown.getItem(i)).getTitle().toString());
		assertEquals(Arrays.asList(activity.getString(R.string.menu_bugreport), activity.getString(R.string.menu_restore),
				activity.getString(R.string.menu_providers_catalogue), activity.getString(R.string.menu_providers_install),
				activity.getString(R.string.menu_reset_pass)), titles);
	}

	@Test
	public void addAccountAsksForProvidersThenMovesToProvidersPage() throws Exception {
		activity = TestSupport.startMain().get();
		// With no provider installed, add-account asks the user to install providers first, and OK
		// starts the catalogue.
		TestSupport.clickMenu(activity, R.string.menu_add_account);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.main_activity_need_to_install_providers), shadowOf(dialog).getMessage());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ProvidersCatalogActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

		TestSupport.installProvider("ab-test-demo");
		// Once a provider exists, add-account moves to the providers page and shows a hint toast
		// instead.
		TestSupport.clickMenu(activity, R.string.menu_add_account);
		assertEquals(1, activity.mPager.getCurrentItem());
		assertEquals(activity.getString(R.string.main_activity_add_account_hint), ShadowToast.getTextOfLatestToast());

		// as a widget or the service would: from the application, not an activity
		MainActivity.addAccount(TestSupport.app(), new Intent().putExtra("name", "ab-test-demo"));
		// The start is recorded on the application, and the name extra reaches the configure
		// activity's intent.
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(AccountConfigureActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("ab-test-demo", started.getStringExtra("name"));
	}

	@Test
	@Config(qualifiers = "ru")
	public void aboutPageShowsRussianHistoryWithoutThanks() {
		// The ru qualifier selects Russian resources, so the about text must begin with the
		// Russian heading. Without the key app there is no thanks line.
		activity = TestSupport.startMain().get();
		showPage(2);
		String text = about();
		assertTrue(text, text.startsWith("История версий"));
		assertFalse(text.contains(activity.getString(R.string.main_activity_about_thanks)));
	}

	@Test
	public void keyAppIsAskedForCheckHidesGoProAndThanksOnEnglishAboutButDoesNotLicense() {
		// A package named as the key app is enough for the app to find the key.
		PackageInfo key = new PackageInfo();
		key.packageName = "com.rentero.balance.pro";
		shadowOf(TestSupport.app().getPackageManager()).installPackage(key);
		activity = TestSupport.startMain().get();
		// The first broadcast after the start is the license check, addressed to the key package
		// only.
		Intent check = shadowOf(TestSupport.app()).getBroadcastIntents().get(0);
		assertEquals("com.rentero.balance.checklicense", check.getAction());
		assertEquals(key.packageName, check.getPackage());
		// findMenuItem also searches submenus, so null here means go-pro appears nowhere in the
		// menu.
		assertNull(TestSupport.findMenuItem(((MenuWrapper) activity.mMenu).unwrap(), activity.getString(R.string.menu_go_pro)));
		showPage(2);
		String text = about();
		// The English about text starts with the thanks line, a space, and then the history
		// heading.
		assertTrue(text, text.startsWith(activity.getString(R.string.main_activity_about_thanks) + " Version history"));
		// No license result is broadcast back, so the key's presence alone does not license the
		// app.
		assertFalse(UpdateService.isLicensed(activity));
	}

	String about() {
		View v = TestSupport.page(activity, 2).getView();
		while (!(v instanceof TextView)) v = ((ViewGroup) v).getChildAt(0);
		return ((TextView) v).getText().toString();
	}

	@Test
	public void bugReportOpensMailChooserWithVersionDeviceAndApi() {
		activity = TestSupport.startMain().get();
		TestSupport.clickMenu(activity, R.string.menu_bugreport);
		// The report is started as a chooser that wraps a send intent.
		Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@acmeapps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject joins the app name, version 1.0, and the device's maker, model, release and
		// API level.
		assertEquals("Bug report " + activity.getString(R.string.app_name) + " 1.0, running on " + Build.MANUFACTURER + " " + Build.MODEL
				+ " " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
