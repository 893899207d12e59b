/*
 * Plays the launcher's part for the home-screen widget: it binds widget ids to WidgetProvider in
 * Robolectric's widget manager, broadcasts updates and reads the drawn views back by id. Accounts
 * and widgets are written straight into shared preferences (a file per account id, a widget_<id>
 * file per widget) before the widget is created, because the update reads them. Tests then cover
 * the configure screen, the settings page and its preview, the shown account state, the update and
 * logo buttons against a local HTTP server, and cleanup on deletion.
 */
package com.rentero.balance;

import static com.rentero.balance.PreferencesKeys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget, made as a launcher does, and its configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app = TestSupport.app();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Every broadcast is addressed to this component so it reaches WidgetProvider directly.
	 */
	ComponentName provider = new ComponentName(app, WidgetProvider.class);
	// The settings page's layout and its preview's container (ids the page sets)
	static final int SETTINGS = 7744, PREVIEW = 2553;
	/**
	 * Set by the settings test once the configure screen is built; choose reads it.
	 */
	ViewGroup preview;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/** A launcher's new widget: bound to WidgetProvider, then APPWIDGET_UPDATE; the service it starts is created. */
	int newWidget(int id) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		// Registering the id as bound first gives the provider's update a widget to draw into.
		widgets.addBoundWidget(id, info);
		update(id);
		// Order matters: the update must run first, since it starts the service this call then
		// creates.
		TestSupport.createStartedService();
		return id;
	}

	void update(int id) {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// The broadcast is delivered on the main looper, so idling it runs onReceive before the
		// caller reads the views.
		ShadowLooper.idleMainLooper();
	}

	/** A widget already set to show the account, with the given widget_<id> settings. */
	int bound(int id, int account, Object... settings) {
		// Widget settings are committed before newWidget because the update it sends reads them.
		put(widgetPrefs(id), settings).putInt(PREFS_PROFILE_ID_IN_WIDGET, account).commit();
		return newWidget(id);
	}

	/** An account as the account screen saves it (values: key, value, ...), its provider installed. */
	int account(int id, String prov, Object... values) throws IOException {
		TestSupport.installProvider(prov);
		// The caller's values go in first and the provider and names last, so those three keys
		// always end up with these values.
		put(app.getSharedPreferences(String.valueOf(id), 0), values).putString(PREFS_PROFILE, prov)
				.putString(PREFS_PROFILE_NAME, prov).putString(PREFS_CUSTOM_PROFILE_NAME, "Acc" + id).commit();
		return id;
	}

	/**
	 * Reads kv two at a time, so it needs even length; Float, Integer and Boolean pick their put
	 * method and anything else is cast to String, so a Long would throw. ("a", 1, "b", "x") gives
	 * putInt("a", 1) and putString("b", "x"). Nothing is committed here; the caller commits.
	 */
	static SharedPreferences.Editor put(SharedPreferences prefs, Object... kv) {
		SharedPreferences.Editor ed = prefs.edit();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Float) ed.putFloat(k, (Float) v);
			else if (v instanceof Integer) ed.putInt(k, (Integer) v);
			else if (v instanceof Boolean) ed.putBoolean(k, (Boolean) v);
			else ed.putString(k, (String) v);
		}
		return ed;
	}

	SharedPreferences widgetPrefs(int id) {
		return app.getSharedPreferences("widget_" + id, 0);
	}

	View view(int widget, int id) {
		// Looks the id up in the view the shadow manager keeps for that widget, which follows the
		// latest update.
		return widgets.getViewFor(widget).findViewById(id);
	}

	String text(int widget, int id) {
		return ((TextView) view(widget, id)).getText().toString();
	}

	int color(int widget, int id) {
		return ((TextView) view(widget, id)).getCurrentTextColor();
	}

	int image(int widget, int id) {
		// The ImageView only holds a Drawable, so drawables are compared by the resource they were
		// made from.
		return shadowOf(((ImageView) view(widget, id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void newWidgetLeadsToTheConfigureScreenWherePickingAnAccountBindsIt() throws Exception {
		int widget = newWidget(7);
		// A fresh widget with no account shows the inflate error and hides the balances.
		assertEquals(app.getString(R.string.error_widget_inflate), text(widget, R.id.ErrorTextView));
		assertEquals(View.GONE, view(widget, R.id.BalancesLinLayout).getVisibility());
		view(widget, R.id.UpdateImageButton).performClick();
		Intent configure = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetConfigureActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(widget, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// Built before any account exists, the configure screen toasts and sends the user to
		// MainActivity.
		Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.widget_configure_activity_no_account), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		int acc = account(5, "ab-test-demo");
		// Built again from the same intent once an account exists; there is no settings page until
		// an account is picked.
		WidgetConfigureActivity screen = Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup().get();
		ShadowLooper.idleMainLooper();
		assertNull(screen.findViewById(SETTINGS));
		// Picking the first account binds it to the widget, returns RESULT_OK with the widget id
		// and moves to page 1, where the settings are.
		WidgetConfigureActivityFragmentProfilesList.fr.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(acc, widgetPrefs(widget).getInt(PREFS_PROFILE_ID_IN_WIDGET, 0));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(widget, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(app.getString(R.string.widget_configure_activity_widget_added), ShadowToast.getTextOfLatestToast());
		assertEquals(1, WidgetConfigureActivity.mPager.getCurrentItem());
		assertNotNull(TestSupport.page(screen, 1).getView().findViewById(SETTINGS));
		assertEquals("Acc5", text(widget, R.id.Profile));
		assertEquals(View.INVISIBLE, view(widget, R.id.ErrorTextView).getVisibility());
		// No status is stored for the account, so the icon is widget_error while the error text is
		// hidden.
		assertEquals(R.drawable.widget_error, image(widget, R.id.StatusIcon));

		// Started with no widget id, the configure screen finishes at once.
		assertTrue(Robolectric.buildActivity(WidgetConfigureActivity.class).setup().get().isFinishing());
	}

	/** Makes a choice on the settings page; its preview is built anew for it. */
	void choose(View control, int position) {
		// Each choice must replace the preview's single child, so a setting is applied by
		// rebuilding the preview rather than changing it in place.
		View before = preview.getChildAt(0);
		if (control instanceof Spinner) ((Spinner) control).setSelection(position);
		else control.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, preview.getChildCount());
		assertNotSame(before, preview.getChildAt(0));
	}

	/**
	 * Collects spinners and checkboxes depth-first in layout order, the order the indices in the
	 * settings test rely on.
	 */
	static void controls(View v, ArrayList<View> out) {
		if (v instanceof Spinner || v instanceof CheckBox) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) controls(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void settingsPageChoicesReachTheWidgetAndThePreview() throws Exception {
		// Values are stored as the provider saves them: balances as strings, the day expense as a
		// float, and the currency under the counter prefix.
		int acc = account(5, "ab-test-demo", "balanceBalance", "45.5", "bonusBalance", "3", "balanceBalanceDayExpense", -5f,
				PREFS_COUNTER_PREFIX + "currency", "руб");
		int widget = bound(7, acc);
		// Licensing before the screen opens is what adds the five licensed controls, making 16
		// rather than 11.
		TestSupport.license();
		view(widget, R.id.Profile).performClick();
		WidgetConfigureActivity screen = Robolectric.buildActivity(WidgetConfigureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		preview = (ViewGroup) screen.findViewById(PREVIEW);
		assertEquals(widget, ((AppWidgetHostView) preview.getChildAt(0)).getAppWidgetId());
		ArrayList<View> c = new ArrayList<View>();
		controls(screen.findViewById(SETTINGS), c);
		// units, background, alignment, line 1, its size, line 2, its size, line 3, its size, minus colour, plus colour,
		// then the licensed limits: colouring, second limit, its colour, first limit, its colour
		assertEquals(16, c.size());
		assertEquals("45.50", text(widget, R.id.Balance));

		choose(c.get(0), 0);
		assertEquals("45.50 руб", text(widget, R.id.Balance));
		choose(c.get(1), WIDGET_BG_WHITE);
		assertEquals(R.drawable.bg_white, shadowOf(view(widget, R.id.UpdateImageButton).getBackground()).getCreatedFromResId());
		choose(c.get(2), 0);
		assertEquals(Gravity.LEFT, ((LinearLayout) view(widget, R.id.BalancesLinLayout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// Size spinners start at 9, so position 11 gives 20 here and position 4 gives 13 below.
		choose(c.get(4), 20 - 9);
		assertEquals(20f, ((TextView) view(widget, R.id.Balance)).getTextSize(), 0.01f);
		choose(c.get(9), 6);
		assertEquals(app.getString(R.string.config_activity_stats_balance_day_expense) + ": -5.00 руб", text(widget, R.id.CurrentChange));
		assertEquals(Color.BLUE, color(widget, R.id.CurrentChange));
		choose(c.get(5), 0);
		assertEquals(View.GONE, view(widget, R.id.CurrentChange).getVisibility());
		choose(c.get(7), 9);
		assertEquals("3.00", text(widget, R.id.AddonBalance));
		choose(c.get(8), 13 - 9);
		assertEquals(13f, ((TextView) view(widget, R.id.AddonBalance)).getTextSize(), 0.01f);
		// Turning limit colouring on makes the balance yellow; position 5 on the first limit's
		// colour then makes it green.
		choose(c.get(11), 0);
		assertEquals(Color.YELLOW, color(widget, R.id.Balance));
		choose(c.get(15), 5);
		assertEquals(Color.GREEN, color(widget, R.id.Balance));
	}

	@Test
	public void widgetShowsTheAccountsState() throws Exception {
		long now = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(now); // the widget takes today from the device clock
		// Today is written in the same format as the stored PREFS_DATE, so the update counts as
		// today's and only its time is shown.
		String today = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(now));
		int acc = account(5, "ab-test-demo", "balanceBalance", "20", "balanceBalanceDayExpense", -5f, "balanceBalanceDayIncome", 3f,
				PREFS_DATE, today, PREFS_TIME, "9:41", PREFS_STATUS_ICON, UPDATE_STATUS_OK);
		int widget = bound(7, acc, "AdapterPos1", 1, "AdapterPos2", 3, "AdapterPos3", 4, PREFS_COLOR_BALANCE_LIMITS, true,
				PREFS_BALANCE_PLUS_COLOR, Color.BLUE);
		assertEquals("Acc5", text(widget, R.id.Profile));
		assertEquals("20.00", text(widget, R.id.Balance));
		// With limit colouring on, a balance of 20 is drawn red here, while 70 is drawn white
		// after the update below.
		assertEquals(Color.RED, color(widget, R.id.Balance));
		assertTrue(text(widget, R.id.CurrentChange).endsWith("-5.00"));
		assertEquals(Color.RED, color(widget, R.id.CurrentChange));
		assertTrue(text(widget, R.id.AddonBalance).endsWith("3.00"));
		assertEquals(Color.BLUE, color(widget, R.id.AddonBalance));
		assertEquals("9:41", text(widget, R.id.UpdateTime));
		assertEquals(Color.WHITE, color(widget, R.id.UpdateTime));
		assertEquals(R.drawable.widget_ok, image(widget, R.id.StatusIcon));
		assertNotEquals(R.drawable.icon, image(widget, R.id.Logo));
		assertEquals(R.drawable.bg, shadowOf(view(widget, R.id.UpdateImageButton).getBackground()).getCreatedFromResId());

		// An old date makes the time line show dd/MM in yellow, and a queued status switches the
		// icon.
		put(app.getSharedPreferences("5", 0), PREFS_DATE, "05.03.2020", "balanceBalance", "70", PREFS_STATUS_ICON, UPDATE_STATUS_QUEUE).commit();
		update(widget);
		assertEquals("05/03", text(widget, R.id.UpdateTime));
		assertEquals(Color.YELLOW, color(widget, R.id.UpdateTime));
		assertEquals(Color.WHITE, color(widget, R.id.Balance));
		assertEquals(R.drawable.widget_queue, image(widget, R.id.StatusIcon));
	}

	@Test
	public void updateButtonRefreshesTheAccountAndTheLogoOpensIt() throws Exception {
		// The local server records every request so the query the provider sent can be checked
		// afterwards.
		final ArrayList<String> asked = new ArrayList<String>();
		HttpServer site = TestSupport.site(new TestSupport.Site() {
			public String answer(String path, String query) {
				asked.add(path + "?" + query);
				return "{\"balance\":123.45,\"bonus\":7,\"currency\":\"руб\",\"till\":0,\"tariff\":\"Base\"}";
			}
		});
		// finally stops the server even when an assertion fails.
		try {
			int acc = account(5, "ab-test-demo", "login", "anna", "site", TestSupport.url(site));
			final int widget = bound(7, acc, "AdapterPos1", 1);
			view(widget, R.id.Logo).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(AccountConfigureActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(acc, open.getIntExtra(INTENT_PROFILE_ID, 0));

			app.sendBroadcast(new Intent(ACTION_UPDATE).setComponent(provider).putExtra(INTENT_PROFILE_ID, acc));
			ShadowLooper.idleMainLooper();
			assertFalse(app.getSharedPreferences("5", 0).contains(PREFS_STATUS_ICON)); // no widget id: no refresh

			// The refresh reaches the server off the main thread, so the test polls up to 10
			// seconds for the new balance.
			view(widget, R.id.UpdateImageButton).performClick();
			ShadowLooper.idleMainLooper();
			TestSupport.waitFor(new TestSupport.Condition() {
				public boolean done() {
					return text(widget, R.id.Balance).equals("123.45");
				}
			}, 10000);
			assertEquals("123.45", text(widget, R.id.Balance));
			assertEquals(R.drawable.widget_ok, image(widget, R.id.StatusIcon));
			// Only the login is sent; code goes out empty.
			assertEquals("/balance?login=anna&code=", asked.get(0));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void removingAWidgetDeletesItsSettings() throws Exception {
		int acc = account(5, "ab-test-demo");
		bound(7, acc);
		bound(8, acc);
		// onReceive is called directly with the single-id extra of a deletion, so it runs at once.
		new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		// Only widget 7's file goes; widget 8's and the account file both widgets share stay.
		String dir = UpdateService.getSharedPreferencesDir(app);
		assertFalse(new File(dir + "widget_7.xml").exists());
		assertTrue(new File(dir + "widget_8.xml").exists());
		assertTrue(new File(dir + "5.xml").exists());
	}

	@Test
	public void oldProvidersAccountGetsTheDefaultLines() throws Exception {
		int acc = account(6, "test_old", "БалансBalance", "12.3");
		int widget = bound(7, acc, PREFS_COLOR_BALANCE_LIMITS, true);
		SharedPreferences w = widgetPrefs(widget);
		assertEquals(1, w.getInt("AdapterPos1", 0));
		assertEquals(3, w.getInt("AdapterPos2", 0));
		assertEquals("Баланс", w.getString("AdapterBalanceName1", null));
		assertFalse(w.getBoolean("NeedToSetUp", true));
		// The balance keeps the stored text as is, where the demo provider's accounts show two
		// decimals.
		assertEquals("12.3", text(widget, R.id.Balance));
		assertEquals(Color.RED, color(widget, R.id.Balance));
		assertEquals(View.VISIBLE, view(widget, R.id.CurrentChange).getVisibility());
		assertEquals(View.GONE, view(widget, R.id.AddonBalance).getVisibility());
		assertNotEquals(R.drawable.icon, image(widget, R.id.Logo));
	}
}
