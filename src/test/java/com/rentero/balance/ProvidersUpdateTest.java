/*
 * Exercises the provider catalogue and the update check against a local ProviderServer that serves
 * the samples at 2.0.13. installVersion rewrites the installed demo manifest to an older or equal
 * version. Each test starts the server and points the app's default preferences at its URL;
 * tearDown stops it. Stopping the server early in a test leaves the app without answers. The
 * helpers open the catalogue, run the menu check, and wait for dialogs and toasts while background
 * work runs. They also read the notification and the list rows the app draws.
 */
package com.rentero.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentero.balance.anybalance.AnyBalanceProvider;
import com.rentero.balance.stubs.ProviderServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Provider catalogue and provider update check against the provider server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersUpdateTest {
	/**
	 * Created and started in each setUp and stopped in tearDown; some tests stop it midway.
	 */
	ProviderServer server;

	/** The server offers the AnyBalance samples (ab-test-demo v2.0.13); the app asks it. */
	@Before
	public void setUp() throws IOException {
		TestSupport.reset();
		server = new ProviderServer(TestSupport.PROVIDERS);
		server.start();
		// The app reads its server address from this key of the default preferences, so it is
		// written before MainActivity starts.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString(PreferencesKeys.PREFS_PROVIDERS_SERVER, server.getUrl()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void catalogueMarksInstalledVersionTapInstallsNewOneAndReportsNoAnswerOrDownload() throws Exception {
		installVersion(12);
		MainActivity main = TestSupport.startMain().get();
		ProvidersCatalogActivity catalogue = openCatalogue(main);
		ListView list = catalogue.getListView();
		// The first line shows the server's version; the second names the installed one, 2.0.12.
		assertEquals("Demo v2.0.13", row(list.getAdapter(), 0, android.R.id.text1).getText().toString());
		assertEquals("ab-test-demo, установлен v2.0.12", row(list.getAdapter(), 0, android.R.id.text2).getText().toString());

		// Tapping the row downloads and installs the offered version, after which the providers
		// page label shows 2.0.13.
		list.performItemClick(null, 0, 0);
		TestSupport.waitForToast(catalogue.getString(R.string.toast_provider_installed));
		assertEquals("ab-test-demo", MainActivityProvidersListFragment.adapter.getItem(0));
		assertEquals("Demo v2.0.13", label(0).getText().toString());

		server.stop();
		// the download fails: its error is told, no zip is unpacked
		ShadowToast.reset();
		list.performItemClick(null, 0, 0);
		TestSupport.waitForToast(main.getString(R.string.toast_provider_dont_installed));
		// The error toast ends with the connection's exception message.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Connection refused"));
		ShadowToast.reset();
		// Reopening the catalogue with no server gives the read-error toast and leaves the list
		// without an adapter.
		catalogue = openCatalogue(main);
		assertEquals(main.getString(R.string.problem_reading_url), ShadowToast.getTextOfLatestToast());
		assertNull(catalogue.getListAdapter());
	}

	@Test
	public void menuCheckNoKeepsOldYesInstallsNew() throws Exception {
		installVersion(12);
		MainActivity main = TestSupport.startMain().get();
		// Shows the providers page, whose menu offers the update check.
		main.mPager.setCurrentItem(1);
		// The check finds 2.0.13 newer than 2.0.12. It shows the dialog and posts the
		// notification, and the row label shows old->new in yellow.
		AlertDialog dialog = checkFromMenu(main, null);
		assertTrue(dialog.isShowing());
		assertNotNull(notification());
		TextView label = label(0);
		assertEquals("Demo v2.0.12->v2.0.13", label.getText().toString());
		assertEquals(Color.YELLOW, label.getCurrentTextColor());

		// Declining removes the notification and installs nothing, so the manifest still reports
		// 2.0.12 and no toast appears.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(notification());
		assertEquals("2.0.12", new AnyBalanceProvider("ab-test-demo", 0).getFullVersion());

		// Passing the previous dialog makes waitForDialog wait for a new one.
		dialog = checkFromMenu(main, dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast(main.getString(R.string.toast_provider_installed));
		assertNull(notification());
		assertEquals("2.0.13", new AnyBalanceProvider("ab-test-demo", 0).getFullVersion());
		label = label(0);
		assertEquals("Demo v2.0.13", label.getText().toString());
		// After the install the label drops the arrow and turns back to white.
		assertEquals(Color.WHITE, label.getCurrentTextColor());
	}

	@Test
	public void upToDateToastOnlyWhenAskedFromMenuAndAnswered() throws Exception {
		installVersion(13);
		MainActivity main = TestSupport.startMain().get();
		main.mPager.setCurrentItem(1);
		// With 13 installed and 13 served, the menu check answers with the up-to-date toast.
		assertNotNull(TestSupport.clickMenu(main, R.string.main_activity_check_for_updates));
		TestSupport.waitForToast(main.getString(R.string.main_activity_providers_uptodate));

		ShadowToast.reset();
		// A connectivity broadcast also starts a check, but it stays silent when nothing is newer:
		// no toast and no notification.
		networkUp();
		TestSupport.settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(notification());

		// no answer from the server is not "up to date"
		server.stop();
		assertNotNull(TestSupport.clickMenu(main, R.string.main_activity_check_for_updates));
		TestSupport.waitForToast(main.getString(R.string.problem_reading_url));
	}

	@Test
	public void networkUpNotifiesAndNotificationOpensUpdateDialog() throws Exception {
		installVersion(12);
		// With 2.0.12 installed, the connectivity broadcast alone must post the notification; it
		// is polled for up to 10 s.
		networkUp();
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean done() {
				return notification() != null;
			}
		}, 10000);
		Notification n = notification();
		assertNotNull(n);

		// Taken before the activity starts, so that a dialog left from earlier is not mistaken for
		// the update dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The notification's content intent targets MainActivity, and starting MainActivity with
		// that intent must show the update dialog.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		AlertDialog dialog = waitForDialog(before);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Demo v2.0.12->v2.0.13"));
	}

	ProvidersCatalogActivity openCatalogue(MainActivity main) throws InterruptedException {
		assertNotNull(TestSupport.clickMenu(main, R.string.menu_providers_catalogue));
		// Robolectric only records startActivity, so the catalogue activity is built from the
		// recorded intent.
		Intent started = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(ProvidersCatalogActivity.class.getName(), started.getComponent().getClassName());
		final ProvidersCatalogActivity a = Robolectric.buildActivity(ProvidersCatalogActivity.class, started).setup().get();
		// Waits for either the list adapter or a toast, so the helper returns on success and on
		// failure alike; callers check which one happened.
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean done() {
				return a.getListAdapter() != null || ShadowToast.getLatestToast() != null;
			}
		}, 10000);
		return a;
	}

	static AlertDialog checkFromMenu(MainActivity main, AlertDialog before) throws InterruptedException {
		assertNotNull(TestSupport.clickMenu(main, R.string.main_activity_check_for_updates));
		AlertDialog dialog = waitForDialog(before);
		// Requires the 2.0.12->2.0.13 message, so this helper only suits tests that installed
		// version 12.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Demo v2.0.12->v2.0.13"));
		return dialog;
	}

	static AlertDialog waitForDialog(final AlertDialog before) throws InterruptedException {
		TestSupport.waitFor(new TestSupport.Condition() {
			public boolean done() {
				// Compares by identity with the dialog shown earlier, so a null before waits for
				// any dialog. If the timeout passes first, assertNotSame fails.
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		}, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, dialog);
		return dialog;
	}

	static void networkUp() {
		TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	static Notification notification() {
		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The update notification by its id; null when none is posted or it was cancelled.
		return shadowOf(nm).getNotification(7799);
	}

	/** The row label of the providers page, as the list draws it. */
	static TextView label(int position) {
		return row(MainActivityProvidersListFragment.adapter, position, R.id.label);
	}

	static TextView row(ListAdapter adapter, int position, int id) {
		// Asks the adapter for a fresh row with no view to reuse, so the text is what the adapter
		// produces now.
		return (TextView) adapter.getView(position, null, null).findViewById(id);
	}

	/** Installs the sample with its manifest's version set to the given one. */
	static void installVersion(int version) throws IOException {
		// installProvider copies the sample afresh each time, and only the manifest's version
		// attribute is then changed.
		File manifest = new File(TestSupport.installProvider("ab-test-demo"), "anybalance-manifest.xml");
		// The \A delimiter makes next() return the whole file as one token.
		Scanner in = new Scanner(manifest, "UTF-8").useDelimiter("\\A");
		// The sample manifest holds version="13". Writing 12 makes the served 2.0.13 newer;
		// writing 13 leaves them equal.
		String text = in.next().replace("version=\"13\"", "version=\"" + version + "\"");
		in.close();
		FileOutputStream out = new FileOutputStream(manifest);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
