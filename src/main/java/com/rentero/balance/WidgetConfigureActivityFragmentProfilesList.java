/*
 * Shows the saved profiles in the widget configuration screen, sorted case-insensitively, and
 * binds the tapped profile to the widget being configured. onActivityCreated wires the click
 * listener and opens MainActivity when no profiles exist. onResume rebuilds the adapter and
 * prompts for a choice while the widget has no stored profile id. onItemClick stores the chosen
 * profile's int id in the widget's own preferences file, sets the activity result, moves the pager
 * to its next page and refreshes the widget. The widget id, pager and indicator are read from
 * static fields of WidgetConfigureActivity.
 */
package com.rentero.balance;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public final class WidgetConfigureActivityFragmentProfilesList extends
		ListFragment implements OnItemClickListener {

	static ListFragment fr;
	public static HashMap<String, deprecated_Provider> ProvidersMap;
    static Context context;
    static ArrayList<String> AdapterList;
    static MainActivityAccountsArrayAdapter adapter;
	private static final String KEY_CONTENT = "WidgetConfigureActivityFragmentProfilesList:Content";
	static public WidgetConfigureActivityFragmentProfilesList newInstance(String content) {
		WidgetConfigureActivityFragmentProfilesList f = new WidgetConfigureActivityFragmentProfilesList();
		return f;
	}
  
	private static String mContent = "???";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        fr = this;
        // mContent is restored only when the saved bundle holds the key; onSaveInstanceState
        // writes it back under the same key.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_activity_list, null);
        return v;
	}
	@Override
	public void onResume() {
		super.onResume();
        context = getActivity();
        try {
		  ArrayList<String> AdapterList = MainActivityAccountsListFragment.findAllProfilesInDir(context);
		  // Returning here skips setting an adapter and skips the selection prompt.
		  if (AdapterList == null || AdapterList.isEmpty()) return;
		  Collections.sort(AdapterList, new WidgetConfigureActivityFragmentProfilesList.SortIgnoreCase());
		  MainActivityAccountsArrayAdapter adapter = new MainActivityAccountsArrayAdapter(context, AdapterList);
		  setListAdapter(adapter);
          // The preferences file is named after the widget id, so widget 12 uses "widget_12";
          // onItemClick writes to the same file.
          SharedPreferences widget_prefs =  context.getSharedPreferences("widget_"+WidgetConfigureActivity.mAppWidgetId, Context.MODE_PRIVATE);
          // 0 is the default when nothing is stored and is taken to mean no profile has been
          // chosen yet.
          int id = widget_prefs.getInt(PreferencesKeys.PREFS_PROFILE_ID_IN_WIDGET, 0);
          if(id== 0)  Toast.makeText(context, R.string.widget_configure_activity_select_account, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
            context = getActivity();
            ListView lv = getListView();
            lv.setScrollingCacheEnabled(false);
            lv.setOnItemClickListener(this);
            registerForContextMenu(lv);
            ArrayList<String> AdapterList = MainActivityAccountsListFragment.findAllProfilesInDir(context);
            // With no profiles to choose from, the user is told so and sent to MainActivity.
            if(AdapterList.isEmpty()){
                Toast.makeText(context, R.string.widget_configure_activity_no_account, Toast.LENGTH_LONG).show();
                context.startActivity(new Intent(context, MainActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
            String name = parent.getAdapter().getItem(position).toString();
            // The profile is looked up by its displayed name in the shared ProvidersMap; its int
            // is also the name of the account's own preferences file, opened below.
            int prefName = MainActivityAccountsListFragment.ProvidersMap.get(name).getPreferencesIntName();
			// commit() writes synchronously, so the id is stored before the widget is refreshed
			// further down.
			context.getSharedPreferences("widget_"+WidgetConfigureActivity.mAppWidgetId, Context.MODE_PRIVATE).edit().putInt(PreferencesKeys.PREFS_PROFILE_ID_IN_WIDGET, prefName).commit();
			WidgetConfigureActivity.acc_prefs = context.getSharedPreferences(String.valueOf(prefName), Context.MODE_PRIVATE);
            Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetConfigureActivity.mAppWidgetId);
            // RESULT_OK together with the widget id reports to the widget host that configuration
            // succeeded.
            getActivity().setResult(Activity.RESULT_OK, resultValue);

            WidgetConfigureActivityAnyBalanceFragmentSettings.SetAppWidget(WidgetConfigureActivity.mAppWidgetId);
            // The adapter is set again before selecting page 1.
            WidgetConfigureActivity.mPager.setAdapter(WidgetConfigureActivity.mTitleAdapter);
            WidgetConfigureActivity.mIndicator.setCurrentItem(1);
			int[] ar = {WidgetConfigureActivity.mAppWidgetId};
			WidgetProvider.updateAppWidget(context, ar);
            UpdateService.showToastInMainThread(context.getString(R.string.widget_configure_activity_widget_added));
		} catch (Exception e) {
            e.printStackTrace();
            // Besides the stack trace, the exception is sent to BugSense.
            BugSenseHandler.sendException(e);
		}
	}

	/**
	 * Casts both items to String, so only String lists can be sorted with it.
	 */
	public static class SortIgnoreCase implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			String s1 = (String) o1;
			String s2 = (String) o2;
			// Lowercasing with Locale.US makes the order independent of the device locale, so
			// "beta" comes before "Gamma".
			return s1.toLowerCase(Locale.US).compareTo(s2.toLowerCase(Locale.US));
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }
}
