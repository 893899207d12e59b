package com.rentero.balance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.iharder.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Shared by the tests: the app's statics between tests, provider packages, the app's start, a local site. */
public class TestSupport {
	public static final File PROVIDERS = new File("src/test/resources/providers");
	public static final String KEY_APP = "com.rentero.balance.pro";

	/** The app keeps its state in statics; each test starts as a fresh process would. */
	public static void reset() {
		// Every app static that outlives an activity is cleared here; one left set would carry a
		// test's context or adapters into the next test.
		UpdateService.context = null;
		UpdateService.DefaultSharedPreferences = null;
		UpdateService.mNotificationManager = null;
		UpdateService.appWidgetManager = null;
		MainActivity.mActivity = null;
		MainActivity.context = null;
		MainActivity.IsKeyExist = false;
		MainActivity.LastSelectedPage = 0;
		PasswordProtectActivity.isPasswordEntered = false;
		MainActivityAccountsArrayAdapter.adapter = null;
		MainActivityAccountsArrayAdapter.handler = null;
		MainActivityAccountsArrayAdapter.images = null;
		MainActivityAccountsArrayAdapter.providers = null;
		MainActivityProvidersArrayAdapter.images = null;
		MainActivityProvidersArrayAdapter.mValues = null;
		MainActivityProvidersArrayAdapter.handler = null;
		MainActivityProvidersListFragment.adapter = null;
		MainActivityAccountsListFragment.adapter = null;
		MainActivityProvidersListFragment.mMode = null;
		MainActivityAccountsListFragment.mMode = null;
		AccountConfigureActivity.AccountID = 0;
		AccountConfigureActivity.ActiveProfile = null;
		AccountConfigureActivity.IsKeyExist = false;
		AccountConfigureActivity.IsSettingsChanged = false;
		AccountConfigureActivity.current_provider = null;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Copies a provider folder of src/test/resources/providers into the app's providers folder. */
	public static File installProvider(String name) throws IOException {
		// Copies into the app's data folder; installing again writes over the same files.
		File dest = new File(app().getApplicationInfo().dataDir + "/providers/" + name);
		copy(new File(PROVIDERS, name), dest);
		return dest;
	}

	/** Zips a provider folder of src/test/resources/providers, its files at the zip's root. */
	public static File zipProvider(String name, File zip) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Only the folder's top-level files are zipped. A subfolder would fail to open as a file,
		// and a missing folder makes listFiles return null.
		for (File f : new File(PROVIDERS, name).listFiles()) {
			out.putNextEntry(new ZipEntry(f.getName()));
			write(new FileInputStream(f), out);
		}
		out.close();
		return zip;
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
		} else {
			FileOutputStream out = new FileOutputStream(to);
			write(new FileInputStream(from), out);
			out.close();
		}
	}

	private static void write(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		// Closes only the input; the caller owns the output, and a zip stream must stay open for
		// later entries.
		in.close();
	}

	/** Starts MainActivity as the launcher does, the password offer declined; the service it starts is created. */
	public static ActivityController<MainActivity> startMain() {
		// With passwordDnd set in the default preferences file, the password offer is not shown
		// and cannot cover the dialogs a test expects.
		app().getSharedPreferences(app().getPackageName() + "_preferences", 0).edit().putBoolean("passwordDnd", true).commit();
		return startMainAsIs();
	}

	/** Starts MainActivity with the preferences as they are, and creates the service it starts. */
	public static ActivityController<MainActivity> startMainAsIs() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Robolectric only records startService; creating the service here runs its onCreate.
		createStartedService();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** Taps MainActivity's menu item titled title, on the action bar or in its overflow submenu; null when not shown. */
	public static MenuItem clickMenu(MainActivity activity, int title) {
		MenuItem item = findMenuItem(((MenuWrapper) activity.mMenu).unwrap(), activity.getString(title));
		// Selecting through the options panel, as the framework does, also reaches items inside
		// the overflow submenu.
		if (item != null) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		ShadowLooper.idleMainLooper();
		return item;
	}

	/** The key app, installed, answers "licensed", as only the key app may send it. */
	public static void license() {
		PackageInfo key = new PackageInfo();
		key.packageName = KEY_APP;
		// The key app is installed before its answer is broadcast.
		shadowOf(app().getPackageManager()).installPackage(key);
		app().sendBroadcast(new Intent("com.rentero.balance.checklicense.result").putExtra("Response", UpdateService.ResponseOK));
		ShadowLooper.idleMainLooper();
	}

	/** The fragment of a pager's page n, as FragmentPagerAdapter tags it. */
	public static Fragment page(FragmentActivity a, int n) {
		// The tag is "android:switcher:<pager id>:<position>"; the result is null while that page
		// is not created.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n);
	}

	/** Presses a button of the alert dialog shown last. */
	public static void pressDialogButton(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static MenuItem findMenuItem(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// String.valueOf makes a null title compare as "null" instead of throwing.
			if (title.equals(String.valueOf(item.getTitle()))) return item;
			MenuItem sub = item.hasSubMenu() ? findMenuItem(item.getSubMenu(), title) : null;
			if (sub != null) return sub;
		}
		return null;
	}

	/** Does Android's part for a startService: creates UpdateService. */
	public static void createStartedService() {
		Intent service = shadowOf(app()).getNextStartedService();
		// Nothing happens when no service was started.
		if (service != null) Robolectric.buildService(UpdateService.class, service).create();
	}

	/** Runs background tasks (AsyncTasks, threads) to their end and then the main looper, up to timeoutMs. */
	public static void waitFor(Condition c, long timeoutMs) throws InterruptedException {
		// The deadline is wall-clock time. On timeout the method returns without failing, so
		// callers assert afterwards.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (c.done()) return;
			// The pause gives background threads time to run between looper passes.
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Runs the AsyncTasks started so far to their end: whatever the serial executor holds by then. */
	public static void settle() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		final boolean[] done = new boolean[1];
		// The serial executor runs tasks in order, so this marker runs only after every task
		// queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitFor(new Condition() {
			public boolean done() {
				return done[0];
			}
		}, 20000);
		ShadowLooper.idleMainLooper();
	}

	/** Waits for a toast that contains text; fails without one. */
	public static void waitForToast(final String text) throws InterruptedException {
		waitFor(new Condition() {
			public boolean done() {
				String t = ShadowToast.getTextOfLatestToast();
				return t != null && t.contains(text);
			}
		}, 10000);
		String t = ShadowToast.getTextOfLatestToast();
		// Fails with the latest toast's text, or with null, as the message.
		assertTrue(t, t != null && t.contains(text));
	}

	public interface Condition {
		boolean done();
	}

	/** A local site on 127.0.0.1: answers every path with handler.answer(path, query), a .png path with its Base64. */
	public static HttpServer site(final Site handler) throws IOException {
		// Port 0 takes a free port; url() reads the port back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String answer = handler.answer(path, ex.getRequestURI().getRawQuery());
				boolean png = path.endsWith(".png");
				// A .png path's answer is Base64 text and is sent as the decoded bytes.
				byte[] body = png ? Base64.decode(answer) : answer.getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "text/plain; charset=utf-8");
				// The exact body length is declared before the body is written.
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public interface Site {
		String answer(String path, String query);
	}
}
