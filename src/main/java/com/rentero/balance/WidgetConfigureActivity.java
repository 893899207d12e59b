package com.rentero.balance;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;

public class WidgetConfigureActivity extends SherlockFragmentActivity {

	/**
	 * Static so the pages' fragments can read the widget and account being configured.
	 */
	static int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	static SharedPreferences widget_prefs;
	static SharedPreferences acc_prefs;
	static ViewPager mPager;
	static TitlePageIndicator mIndicator;
	static WidgetConfigureTitleFragmentAdapter mTitleAdapter;

	public class WidgetConfigureTitleFragmentAdapter extends FragmentPagerAdapter {
		String[] CONTENT;

		public WidgetConfigureTitleFragmentAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			CONTENT = titles;
		}
		@Override
		public Fragment getItem(int position) {
			// Two pages only: pick an account, then its settings.
			if (position == 0) return WidgetConfigureActivityFragmentProfilesList.newInstance(CONTENT[0]);
			return WidgetConfigureActivityAnyBalanceFragmentSettings.newInstance(CONTENT[1]);
		}
		@Override
		public int getCount() {
			return CONTENT.length;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length];
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		// The host drops the new widget unless an account pick sets RESULT_OK.
		setResult(RESULT_CANCELED);
		// A missing extra gives INVALID_APPWIDGET_ID, and the activity finishes after
		// super.onCreate with the result left as cancelled.
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Each widget has its own preferences file, named from its widget id.
		widget_prefs = getSharedPreferences("widget_" + mAppWidgetId, MODE_PRIVATE);
		// Id 0 (no account yet) gives an empty file; the settings page is not built then.
		acc_prefs = getSharedPreferences(String.valueOf(widget_prefs.getInt(PreferencesKeys.PREFS_PROFILE_ID_IN_WIDGET, 0)), MODE_PRIVATE);
		// Called after the fields are set: it recreates saved pages, which read them in onCreate.
		super.onCreate(icicle);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		setContentView(R.layout.title_page_indicator_simple_titles);
		// Page 1 of the account screen's titles is its settings page.
		String[] titles = {getString(R.string.widget_configure_activity_select_account),
				getResources().getStringArray(R.array.config_activity_pager_array)[1]};
		mTitleAdapter = new WidgetConfigureTitleFragmentAdapter(getSupportFragmentManager(), titles);
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mTitleAdapter);
		mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
	}
}
