/*
 * Shows a fixed message in place of any settings form and also holds helpers for profile
 * selection, counter lists and notification slots. Those helpers read and write static state on
 * AccountConfigureActivity (pr, PrefsEditor, ActiveProfile, SelectProfileButton, mPager, mAdapter,
 * mIndicator, IsSettingsChanged), so that activity must have set these first. Counter lines come
 * from API together with a per-account preferences object. Notification slots are indexed from 0
 * to MAX_NOTIFICATIONS - 1, and each slot's flags, value and label are stored in pr under keys
 * that end in the slot index. mContent is static, so every instance shares it.
 */
package com.rentero.balance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bugsense.trace.BugSenseHandler;
import com.rentero.balance.anybalance.AnyBalanceProvider;
import com.rentero.balance.anybalance.AnyBalanceProvider.CounterInfo;
import com.rentero.balance.anybalance.AnyBalanceProvider.CounterInfo.Type;

import java.util.List;

public final class AccountConfigureFragmentSettings extends SherlockFragment {
	private static final String KEY_CONTENT = "AccountConfigureFragmentSettings:Content";
	/**
	 * Static, so a value restored in onCreate is seen by every instance and is written back out in
	 * onSaveInstanceState.
	 */
	private static String mContent = "???";
	AnyBalanceProvider API;
	private int mGalleryCount = 0;
	private int mGalleryInitializedCount = 0;
	int spinnerOneSelection = 0;

	int spinnerTwoSelection = 0;
	View editText1 = null;
	/**
	 * Caps the slot indices at 0 to 9, which gives checkbox view ids 37120 to 37129.
	 */
	static int MAX_NOTIFICATIONS = 10;

	public static AccountConfigureFragmentSettings newInstance(String content) {
		AccountConfigureFragmentSettings fragment = new AccountConfigureFragmentSettings();
		return fragment;
	}

	/**
	 * Reads the "friendly_name" and "name" extras, sets ActiveProfile to name and commits
	 * friendly_name under PREFS_PROFILE_NAME. Any exception, such as a null data or a null name,
	 * goes to BugSense instead of reaching the caller.
	 */
	static void setProviderSelected(Intent data) {
		try {
			AccountConfigureActivity.IsSettingsChanged = true;
			Bundle bundle = data.getExtras();
			String friendly_name = bundle.getString("friendly_name");
			String name = bundle.getString("name");
			SharedPreferences.Editor ed = AccountConfigureActivity.pr.edit();
			AccountConfigureActivity.ActiveProfile = name;
			ed.putString(PreferencesKeys.PREFS_PROFILE_NAME, friendly_name);
			ed.commit();

			if (AccountConfigureActivity.SelectProfileButton != null) {
				AccountConfigureActivity.SelectProfileButton
						.setText(friendly_name);
			}
			// Only a name that does not contain "ab-" resets the pager adapter and moves the
			// indicator to page index 1. Other names leave the pager as it is.
			if (!name.contains("ab-")) {
				AccountConfigureActivity.mPager
						.setAdapter(AccountConfigureActivity.mAdapter);
				AccountConfigureActivity.mIndicator.setCurrentItem(1);
			}
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1001 with RESULT_OK changes anything. Every other code or result is
		// ignored.
		switch (requestCode) {
		// profile selection request
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				setProviderSelected(data);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the key is absent, the current static mContent is kept.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		LinearLayout layout = null;
		try {
			final Context cnt = getActivity();
			final LinearLayout m_LinLayout = new LinearLayout(cnt);
			m_LinLayout.setPadding(6, 5, 6, 2);
			m_LinLayout.setOrientation(LinearLayout.VERTICAL);

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			final LinearLayout.LayoutParams FillParentParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			// The returned root is a fill-parent layout that centres a single TextView.
			layout = new LinearLayout(getActivity());
			layout.setLayoutParams(FillParentParams);
			layout.setGravity(Gravity.CENTER);
			TextView text = new TextView(getActivity());
			text.setGravity(Gravity.CENTER);
			// The message says this account can't be configured and asks the user to download a
			// similar provider from the online catalogue and set up a new account.
			text.setText("Настройка данного аккаунта невозможна, скачайте аналогичного провайдера из онлайн каталога и настройте новый аккаунт.");
			text.setTextAppearance(cnt, android.R.style.TextAppearance_Medium);
			text.setTextColor(Color.WHITE);
			text.setPadding(10, 10, 10, 10);
			layout.addView(text);

		} catch (Exception e) {
			BugSenseHandler.sendException(e);
			// On failure the fragment returns null and so shows no view.
			layout = null;
		}
		return layout;

	}

	/**
	 * API must be set before this is called. Counters are added in the order that getCountersOrder
	 * returns them.
	 */
	ArrayAdapter<String> getCountersAdapter(final Context context,
			SharedPreferences acc_pf) throws Exception {
		ArrayAdapter<String> ShowCountersAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item);
		String date = "";
		List<CounterInfo> counters = API.getCountersOrder();
		for (int t = 0; t < counters.size(); t++) {
			final CounterInfo Currinfo = counters.get(t);
			// Counters that are not numeric in essence are left out of the list.
			if (Currinfo.isNumericInEssence()) {
				// A value that was never stored reads as "?".
				String current_value = acc_pf.getString(
						Currinfo.key + PreferencesKeys.PREFS_BALANCE, "?");
				if (Currinfo.type == Type.TIME) {
					date = Currinfo.name + ":: "
							+ CounterInfo.validate(Currinfo, current_value, false);
					ShowCountersAdapter.add(date);
				} else if (Currinfo.type == Type.TIME_INTERVAL) {
					date = CounterInfo.validate(Currinfo, current_value, false);
					if (current_value.equals("?")) {
						date = "?";
					}

					ShowCountersAdapter.add(Currinfo.name + ":: " + date);
				} else {
					// Every other numeric type shows the raw stored text, so a counter "Traffic"
					// with stored "12" becomes "Traffic:: 12".
					ShowCountersAdapter.add(Currinfo.name + ":: "
							+ current_value);
				}
			}
		}
		return ShowCountersAdapter;
	}

	/**
	 * Returns the first index whose NOTIFICATION_SET flag is false. If slots 0 and 1 are set and
	 * slot 2 is not, the result is 2. If all ten are set, it returns -1.
	 */
	int getNextFreeNotificationID() {
		int ret = -1;
		for (int i = 0; i < MAX_NOTIFICATIONS; i++) {
			boolean enabled = AccountConfigureActivity.pr.getBoolean(
					PreferencesKeys.NOTIFICATION_SET + i, false);
			if (enabled) {
				continue;
			} else {
				ret = i;
				break;
			}
		}
		return ret;

	}

	CheckBox getNewCheckBox(final View parent, final Context cnt,
			final int id, final boolean isEnabled) {
		CheckBox mCheckBox = null;
		try {
			mCheckBox = new CheckBox(cnt);
			// The label falls back to "Notification " plus the id, for example "Notification 3".
			mCheckBox.setText(AccountConfigureActivity.pr.getString(
					PreferencesKeys.NOTIFICATION_TEXT + id, "Notification "
							+ id));
			mCheckBox.setEnabled(isEnabled);
			// notification checkbox view ids start at 37120
			mCheckBox.setId(37120 + id);
			// The listener reads the slot from this tag, not from the captured parameter.
			mCheckBox.setTag(id);
			boolean IsNotificationSet = AccountConfigureActivity.pr
					.getBoolean(PreferencesKeys.NOTIFICATION_SET + id, false);
			// Only slots that have been set are shown. A cleared slot's box stays in the layout
			// but is hidden.
			if (IsNotificationSet) {
				mCheckBox.setVisibility(View.VISIBLE);
			} else {
				mCheckBox.setVisibility(View.GONE);
			}
			final boolean NotificationEnabled = AccountConfigureActivity.pr
					.getBoolean(PreferencesKeys.NOTIFICATION_ENABLED + id,
							false);
			mCheckBox.setChecked(NotificationEnabled);

			mCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean val = ((CheckBox) v).isChecked();
					final int id = ((Integer) v.getTag()).intValue();
					try {
						AccountConfigureActivity.IsSettingsChanged = true;
						// Checking the box writes enabled=true through the shared PrefsEditor and
						// does not commit it here.
						if (val) {
							AccountConfigureActivity.PrefsEditor
									.putBoolean(
											PreferencesKeys.NOTIFICATION_ENABLED
													+ id, true);
						} else {
							// Unchecking asks the user to choose Disable or Delete. Because the
							// dialog can't be cancelled, one of the two always runs.
							AlertDialog.Builder mDialog = new AlertDialog.Builder(
									cnt);
							mDialog.setTitle(AccountConfigureActivity.pr
									.getString(
											PreferencesKeys.PREFS_PROFILE_NAME,
											getString(R.string.app_name)));
							mDialog.setIcon(R.drawable.icon);
							mDialog.setMessage("Отключить или удалить данное уведомление?");
							mDialog.setPositiveButton("Отключить",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											AccountConfigureActivity.PrefsEditor
													.putBoolean(
															PreferencesKeys.NOTIFICATION_ENABLED
																	+ id,
															false);
										}
									});
							mDialog.setCancelable(false);
							mDialog.setNegativeButton("Удалить",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Delete clears all four slot keys and commits at
											// once. This frees the slot for
											// getNextFreeNotificationID.
											AccountConfigureActivity.pr
													.edit()
													.putBoolean(
															PreferencesKeys.NOTIFICATION_SET
																	+ id,
															false)
													.putBoolean(
															PreferencesKeys.NOTIFICATION_ENABLED
																	+ id,
															false)
													.putInt(PreferencesKeys.NOTIFICATION_VAL
															+ id, 0)
													.putString(
															PreferencesKeys.NOTIFICATION_TEXT
																	+ id, null)
													.commit();
											// The lookup under parent relies on the 37120 + id
											// view id set above.
											final CheckBox mBox = (CheckBox) parent
													.findViewById(37120
															+ id);
											if (mBox != null) {
												mBox.setVisibility(View.GONE);
											}
										}
									});
							mDialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e1) {
			// If the CheckBox constructor itself fails, null is returned. A later failure returns
			// a box that is only partly configured.
			e1.printStackTrace();
		}
		return mCheckBox;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}
}
