/*
 * Builds a statistics screen for the account being configured from preferences stored in
 * AccountConfigureActivity.pr. It shows header rows with account and update details, then an
 * expandable row for each balance key that has a stored balance. Tapping a row flips its flag in
 * the adapter, and the list rebuilds its rows. Each rebuilt row is a new BalanceRowView showing
 * the balance and its expense and income totals. A button inside a row loads that balance's
 * request history from a database on a background task, and the text is cached by title in the
 * fragment's map so rebuilt rows show it without reloading. Errors in onCreateView and in the
 * history load are reported through BugSense.
 */
package com.rentero.balance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class AccountConfigureFragmentStatistics extends SherlockFragment {
	/**
	 * Bundle key under which mContent is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_CONTENT = "ProviderConfigureFragmentStatistics:Content";

	/**
	 * Static, so a value restored by one instance is seen by every instance of this fragment in
	 * the process.
	 */
	private static String mContent = "???";

	public static Button OpenStatsButton = null;

	/**
	 * Returns a fresh fragment with no arguments bundle attached; what it shows comes from the
	 * activity's preferences when its view is built.
	 */
	public static AccountConfigureFragmentStatistics newInstance(String content) {
		AccountConfigureFragmentStatistics fragment = new AccountConfigureFragmentStatistics();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mContent is replaced only when a saved state actually carries the key; on first creation
		// the static value stays as it was.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because the row views and the history task build their widgets from this
		// context.
		cnt = getActivity();
		final LinearLayout m_LinLayout = new LinearLayout(cnt);
		try {
			m_LinLayout.setOrientation(LinearLayout.VERTICAL);
			m_LinLayout.setPadding(6, 5, 6, 2);

			final LinearLayout.LayoutParams FillParentParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

			String[] values = null;
			if (AccountConfigureActivity.mJSProvidersAPI != null) {
				values = AccountConfigureActivity.mJSProvidersAPI
						.getProviderBalances(AccountConfigureActivity.ActiveProfile);
			}
			
			//empty array, activity is's opened before balance is's refreshed
			if (values == null) {
				// When the activity has no provider API or it returns null, a one-element array
				// holding a single space is used, so the check below looks up that key instead of
				// a real balance.
				values = new String[1];
				values[0] = " ";
			}

			// Only the first key is checked: if it has no stored balance, the whole screen is
			// replaced by a centered message and no list is built.
			if (AccountConfigureActivity.pr.getString(values[0]
					+ PreferencesKeys.PREFS_BALANCE, null) == null) {
				final LinearLayout lay = new LinearLayout(getActivity());
				lay.setLayoutParams(FillParentParams);
				lay.setGravity(Gravity.CENTER);

				final TextView text = new TextView(getActivity());
				text.setGravity(Gravity.CENTER);
				text.setText(R.string.config_activity_stats_null);
				text.setTextAppearance(cnt, android.R.style.TextAppearance_Large);
				text.setTextColor(Color.WHITE);
				text.setPadding(20, 20, 20, 20);

				lay.addView(text);

				return lay;
			}

			final ListView MainListView = new ListView(cnt);
			MainListView.setScrollingCacheEnabled(false);

			final TextView ProfileNameTextView = new TextView(cnt);
			ProfileNameTextView.setText(AccountConfigureActivity.pr.getString(
					PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME,
					"Balance Widget"));
			ProfileNameTextView.setTextAppearance(cnt,
					android.R.style.TextAppearance_Large);
			ProfileNameTextView.setGravity(Gravity.CENTER);
			ProfileNameTextView.setTextColor(Color.WHITE);
			ProfileNameTextView.setPadding(0, 2, 0, 2);
			// Headers added with isSelectable false do not raise item clicks, so onItemClick below
			// only sees balance rows.
			MainListView.addHeaderView(ProfileNameTextView, null, false);

			final TextView AccountInfoTextView = new TextView(cnt, null,
					android.R.attr.listSeparatorTextViewStyle);
			AccountInfoTextView.setText("Информация об аккаунте");
			// The tag records whether any account detail row follows. Each optional row below sets
			// it to true, and after the adapter is set the separator is removed if it is still
			// false.
			AccountInfoTextView.setTag(false);
			AccountInfoTextView.setGravity(Gravity.CENTER);
			MainListView.addHeaderView(AccountInfoTextView, null, false);

			final String UserName = AccountConfigureActivity.pr.getString(
					PreferencesKeys.PREFS_USER_NAME, null);
			// TextUtils.equals against null is true only for a null value, so each detail row
			// appears only when its preference is stored.
			if (!TextUtils.equals(UserName, null)) {
				final TextView UserNameTextView = new TextView(cnt);
				UserNameTextView.setText("Владелец: " + UserName);
				UserNameTextView.setTextColor(Color.WHITE);
				UserNameTextView.setGravity(Gravity.FILL);
				UserNameTextView.setPadding(0, 2, 0, 2);
				MainListView.addHeaderView(UserNameTextView, null, false);

				AccountInfoTextView.setTag(true);
			}

			final String UserAccount = AccountConfigureActivity.pr.getString(
					PreferencesKeys.PREFS_USER_ACCOUNT, null);
			if (!TextUtils.equals(UserAccount, null)) {
				final TextView UserAccountTextView = new TextView(cnt);
				UserAccountTextView.setText("Номер счета/договор: "
						+ UserAccount);
				UserAccountTextView.setTextColor(Color.WHITE);
				UserAccountTextView.setGravity(Gravity.FILL);
				UserAccountTextView.setPadding(0, 2, 0, 2);
				MainListView.addHeaderView(UserAccountTextView, null, false);

				AccountInfoTextView.setTag(true);
			}

			final String UserTarif = AccountConfigureActivity.pr.getString(
					PreferencesKeys.PREFS_USER_TARIF, null);
			if (!TextUtils.equals(UserTarif, null)) {
				final TextView UserTarifTextView = new TextView(cnt);
				UserTarifTextView.setText("Тариф: " + UserTarif);
				UserTarifTextView.setTextColor(Color.WHITE);
				UserTarifTextView.setGravity(Gravity.FILL);
				UserTarifTextView.setPadding(0, 2, 0, 2);
				MainListView.addHeaderView(UserTarifTextView, null, false);

				AccountInfoTextView.setTag(true);
			}

			final TextView UpdateInfoTextView = new TextView(cnt, null,
					android.R.attr.listSeparatorTextViewStyle);
			UpdateInfoTextView.setText("Информация об обновлении");
			UpdateInfoTextView.setGravity(Gravity.CENTER);
			MainListView.addHeaderView(UpdateInfoTextView, null, false);

			final TextView DateTextView = new TextView(cnt);
			// Missing date or time preferences fall back to empty strings, so the line still shows
			// with blank parts.
			DateTextView.setText("Последнее обновление: "
					+ AccountConfigureActivity.pr.getString(
							PreferencesKeys.PREFS_DATE, "") + " в "
					+ AccountConfigureActivity.pr.getString(
							PreferencesKeys.PREFS_TIME, ""));
			DateTextView.setTextColor(Color.WHITE);
			DateTextView.setGravity(Gravity.FILL);
			DateTextView.setPadding(0, 2, 0, 2);
			MainListView.addHeaderView(DateTextView, null, false);

			final TextView DataTextView = new TextView(cnt);
			// Size is read as an int preference and elapsed time as a string, with defaults 0 and
			// "0".
			DataTextView.setText("Принято данных: "
					+ AccountConfigureActivity.pr.getInt(
							PreferencesKeys.PREFS_REQ_SIZE, 0)
					+ " кб за "
					+ AccountConfigureActivity.pr.getString(
							PreferencesKeys.PREFS_ELAPSED_TIME, "0") + " сек.");
			DataTextView.setTextColor(Color.WHITE);
			DataTextView.setGravity(Gravity.FILL);
			DataTextView.setPadding(0, 2, 0, 2);
			MainListView.addHeaderView(DataTextView, null, false);

			final TextView BalanceTextView = new TextView(cnt, null,
					android.R.attr.listSeparatorTextViewStyle);
			BalanceTextView.setText("Информация о балансах");
			BalanceTextView.setGravity(Gravity.CENTER);
			MainListView.addHeaderView(BalanceTextView, null, false);

			// Keeps only keys whose balance preference exists, in the order of values. The "err"
			// default marks a missing one, so a key whose stored value is literally "err" is
			// dropped too.
			final ArrayList<String> mArrayList = new ArrayList<String>();
			for (int i = 0; i < values.length; i++) {
				String curr = values[i];
				final String balancee = AccountConfigureActivity.pr.getString(
						curr + PreferencesKeys.PREFS_BALANCE, "err");
				if (!TextUtils.equals(balancee, "err"))
					mArrayList.add(curr);
			}

			adapter = new BalancesListAdapter(cnt, mArrayList);
			MainListView.setAdapter(adapter);

			try {
				// The cast holds because the tag was set to false above and is only ever replaced
				// with true.
				if (!(Boolean) AccountInfoTextView.getTag())
					MainListView.removeHeaderView(AccountInfoTextView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			MainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// Position counts headers, so the header count is subtracted to get the
						// adapter index. It is read at click time, after the account separator may
						// have been removed. With 8 headers, position 8 maps to index 0, the first
						// balance row.
						adapter.toggle(position
								- MainListView.getHeaderViewsCount());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			m_LinLayout.addView(MainListView, FillParentParams);
		} catch (Exception e1) {
			BugSenseHandler.sendException(e1);
		}
		return m_LinLayout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}

	/**
	 * Activity context captured in onCreateView; rows and the history task create their views and
	 * helpers with it.
	 */
	Context cnt;

	BalancesListAdapter adapter;

	/**
	 * Maps a balance title to the history text loaded by that row's button. It lives on the
	 * fragment, so it outlasts the rows that getView rebuilds. The first BalanceRowView creates it
	 * lazily.
	 */
	HashMap<String, String> map = null;

	/**
	 * Adapter over the balance key titles that keeps one expansion flag per position.
	 */
	private class BalancesListAdapter extends BaseAdapter {
		public BalancesListAdapter(Context context, ArrayList<String> mArrayList) {
			mContext = context;
			mMainArrayList = mArrayList;
			mDataArrayList = new ArrayList<String>();
		}

		public int getCount() {
			return mMainArrayList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new row on every call and does not reuse convertView. Each notifyDataSetChanged
		 * therefore rebuilds rows from preferences and the shared map, with expansion taken from
		 * mExpanded at the same position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final BalanceRowView sv = new BalanceRowView(mContext,
					mMainArrayList.get(position), mExpanded[position]);
			return sv;
		}

		/**
		 * Flips one flag and asks the list to redraw; getView then returns a new row with its
		 * child section shown or hidden.
		 */
		public void toggle(int position) {
			mExpanded[position] = !mExpanded[position];
			notifyDataSetChanged();
		}

		private Context mContext;
		/**
		 * Fixed size: expansion is tracked for positions 0 to 79, and getView and toggle index it
		 * directly by position.
		 */
		private boolean[] mExpanded = new boolean[80];
		ArrayList<String> mMainArrayList;
		ArrayList<String> mDataArrayList;
		{
			// Instance initializer, run before the constructor body: every row starts collapsed
			// except the first.
			for (int i = 0; i < 80; i++)
				mExpanded[i] = false;
			mExpanded[0] = true;
		}
	}

	/**
	 * One list row: a title line with the balance, then a child section with the change, expense
	 * and income figures and the history area. The child is visible only when the row is expanded.
	 */
	private class BalanceRowView extends LinearLayout {
		public BalanceRowView(Context context, String title, boolean expanded) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);

			if (map == null) {
				map = new HashMap<String, String>();
			}

			mTitle = new TextView(cnt);
			// The title is joined into the format string, and the stored balance string is parsed
			// as a float and printed with two decimals in the US locale. A stored "123.456" shows
			// as "<title>: 123.46", and a missing preference reads as "0".
			mTitle.setText(String.format(Locale.US, title + ": %.02f", Float
					.valueOf(AccountConfigureActivity.pr.getString(title
							+ PreferencesKeys.PREFS_BALANCE, "0"))));
			mTitle.setTextSize(20f);
			mTitle.setTextColor(Color.WHITE);

			addView(mTitle, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			mChild = new LinearLayout(context);
			mChild.setOrientation(LinearLayout.VERTICAL);

			// Each figure below reads a float preference keyed by the title plus a suffix,
			// defaults to 0 and prints with two decimals. Expenses are red and income green.
			try {
				final TextView CurrChangeTextView = new TextView(cnt);
				CurrChangeTextView
						.setText(String.format(Locale.US,
								"Последнее изменение: %.02f",
								AccountConfigureActivity.pr.getFloat(title
										+ PreferencesKeys.PREFS_BALANCE_CURRENT_CHANGE,
										0f)));
				CurrChangeTextView.setTextColor(Color.WHITE);
				CurrChangeTextView.setGravity(Gravity.FILL);
				CurrChangeTextView.setPadding(0, 2, 0, 2);
				mChild.addView(CurrChangeTextView);

				final TextView DayExpenseTextView = new TextView(cnt);
				DayExpenseTextView.setText(String.format(Locale.US,
						"Расход за сутки: %.02f", AccountConfigureActivity.pr
								.getFloat(title
										+ PreferencesKeys.PREFS_BALANCE_DAY_EXPENSE,
										0f)));
				DayExpenseTextView.setTextColor(Color.RED);
				DayExpenseTextView.setGravity(Gravity.FILL);
				DayExpenseTextView.setPadding(0, 2, 0, 2);
				mChild.addView(DayExpenseTextView);

				final TextView DayIncomeTextView = new TextView(cnt);
				DayIncomeTextView.setText(String.format(Locale.US,
						"Пополнение за сутки: %.02f", AccountConfigureActivity.pr
								.getFloat(title
										+ PreferencesKeys.PREFS_BALANCE_DAY_INCOME,
										0f)));
				DayIncomeTextView.setTextColor(Color.GREEN);
				DayIncomeTextView.setGravity(Gravity.FILL);
				DayIncomeTextView.setPadding(0, 2, 0, 2);
				mChild.addView(DayIncomeTextView);

				final TextView MonthExpenseTextView = new TextView(cnt);
				MonthExpenseTextView.setText(String.format(Locale.US,
						"Расход за месяц: %.02f", AccountConfigureActivity.pr
								.getFloat(
										title
												+ PreferencesKeys.PREFS_BALANCE_MONTH_EXPENSE,
										0f)));
				MonthExpenseTextView.setTextColor(Color.RED);
				MonthExpenseTextView.setGravity(Gravity.FILL);
				MonthExpenseTextView.setPadding(0, 2, 0, 2);
				mChild.addView(MonthExpenseTextView);

				final TextView MonthIncomeTextView = new TextView(cnt);
				MonthIncomeTextView
						.setText(String
								.format(Locale.US,
										"Пополнение за месяц: %.02f",
										AccountConfigureActivity.pr
												.getFloat(
														title
																+ PreferencesKeys.PREFS_BALANCE_MONTH_INCOME,
														0f)));
				MonthIncomeTextView.setTextColor(Color.GREEN);
				MonthIncomeTextView.setGravity(Gravity.FILL);
				MonthIncomeTextView.setPadding(0, 2, 0, 2);
				mChild.addView(MonthIncomeTextView);

				final TextView AllExpenseTextView = new TextView(cnt);
				AllExpenseTextView.setText(String.format(Locale.US,
						"Расход за все время: %.02f", AccountConfigureActivity.pr
								.getFloat(title
										+ PreferencesKeys.PREFS_BALANCE_ALL_EXPENSE,
										0f)));
				AllExpenseTextView.setTextColor(Color.RED);
				AllExpenseTextView.setGravity(Gravity.FILL);
				AllExpenseTextView.setPadding(0, 2, 0, 2);
				mChild.addView(AllExpenseTextView);

				final TextView AllIncomeTextView = new TextView(cnt);
				AllIncomeTextView.setText(String.format(Locale.US,
						"Пополнение за все время: %.02f",
						AccountConfigureActivity.pr.getFloat(title
								+ PreferencesKeys.PREFS_BALANCE_ALL_INCOME, 0f)));
				AllIncomeTextView.setTextColor(Color.GREEN);
				AllIncomeTextView.setGravity(Gravity.FILL);
				AllIncomeTextView.setPadding(0, 2, 0, 2);
				mChild.addView(AllIncomeTextView);

				final TextView DBSeparatorTextView = new TextView(cnt, null,
						android.R.attr.listSeparatorTextViewStyle);
				DBSeparatorTextView.setText("История запросов");
				DBSeparatorTextView.setPadding(0, 4, 0, 4);
				// The separator and history text start hidden and are shown only once history text
				// exists, either from the task or from map.
				DBSeparatorTextView.setVisibility(View.GONE);
				DBSeparatorTextView.setGravity(Gravity.CENTER);
				mChild.addView(DBSeparatorTextView);

				DBBalanceTextView = new TextView(cnt);
				DBBalanceTextView.setTextColor(Color.WHITE);
				DBBalanceTextView.setVisibility(View.GONE);
				DBBalanceTextView.setPadding(0, 2, 0, 2);
				mChild.addView(DBBalanceTextView);

				// A local final button, captured by the anonymous task below; it shadows the
				// static field of the same name.
				final Button OpenStatsButton = new Button(cnt);
				OpenStatsButton.setText("История запросов");
				// Kept unfocusable because a focusable child in a ListView row would take clicks
				// away from the row itself.
				OpenStatsButton.setFocusable(false);
				OpenStatsButton.setFocusableInTouchMode(false);
				OpenStatsButton.setOnClickListener(new OnClickListener() {
					@SuppressWarnings({ "deprecation" })
					public void onClick(View v) {
						(new AsyncTask<String, Void, Void>() {
							SQLiteDatabase db = null;
							Cursor cursor = null;
							String History = "";

							// Runs on the UI thread before the background work: the button is
							// disabled with a waiting label, and the action bar's indeterminate
							// progress is shown.
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								OpenStatsButton.setEnabled(false);
								OpenStatsButton.setText("Подождите...");
								getSherlockActivity()
										.setSupportProgressBarIndeterminateVisibility(
												true);
							}

							protected Void doInBackground(String... params) {
								try {

									// The profile is read again from preferences, with the string
									// "null" as its default. A separate provider API object is
									// built for it, independent of the activity's mJSProvidersAPI.
									String profile = AccountConfigureActivity.pr
											.getString(
													PreferencesKeys.PREFS_PROFILE,
													"null");

									final deprecated_JSProvidersAPI mJSProvidersAPI = new deprecated_JSProvidersAPI(
											cnt, profile);

									String[] values = mJSProvidersAPI
											.getProviderBalances(profile);
									int key_position = 0;

									// Finds this row's title in the provider's list. The last
									// match wins, and 0 is used when none match. That index and
									// the account ID select the database opened below.
									for (int i = 0; i < values.length; i++) {
										String curr = values[i];
										if (TextUtils.equals(curr, title))
											key_position = i;
									}

									PreferenceManager
											.getDefaultSharedPreferences(cnt);
									final DbOpenHelper dbOpenHelper = new DbOpenHelper(
											cnt,
											AccountConfigureActivity.AccountID,
											key_position);
									db = dbOpenHelper.getWritableDatabase();

									// With the month limit option on and a license, only rows for
									// the current year and month are queried. Time.month is
									// zero-based, hence the +1, so March queries month 3. Both
									// branches order by _id descending.
									if (AccountConfigureActivity.pr
											.getBoolean(
													PreferencesKeys.PREFS_MONTH_STAT_LIMIT,
													false)
											&& UpdateService
													.isLicensed(context)) {
										final Time t = new Time();
										t.setToNow();
										cursor = db
												.query(DbOpenHelper.TABLE_NAME,
														null,
														"year=? AND month=?",
														new String[] {
																String.valueOf(t.year),
																String.valueOf(t.month + 1) },
														null, null, "_id DESC");
									} else {
										cursor = db.query(
												DbOpenHelper.TABLE_NAME, null,
												null, null, null, null,
												"_id DESC");
									}

									// Day number of the last row written; 0 means no row yet.
									long PrevDay = 0;
									// On an empty result the cursor stays after the last row, so
									// the loop is skipped and History stays empty.
									cursor.moveToFirst();
									if (!cursor.isAfterLast()) {
										do {
											final long year = cursor
													.getLong(cursor
															.getColumnIndex("year"));
											final long month = cursor
													.getLong(cursor
															.getColumnIndex("month"));
											final long day = cursor
													.getLong(cursor
															.getColumnIndex("day"));
											final long hour = cursor
													.getLong(cursor
															.getColumnIndex("hour"));
											final long minute = cursor
													.getLong(cursor
															.getColumnIndex("minute"));
											final long second = cursor
													.getLong(cursor
															.getColumnIndex("second"));

											final String balance = cursor
													.getString(cursor
															.getColumnIndex("balance"));
											final String cc = cursor
													.getString(cursor
															.getColumnIndex("current_change"));

											// One line per row: day.month.year hour:minute:second,
											// then the balance and the change in parentheses. %02d
											// pads to two digits, and longer values such as a
											// four-digit year print in full.
											final String s = String
													.format("%02d.%02d.%02d %02d:%02d:%02d:  %s  (%s)",
															day, month, year,
															hour, minute,
															second, balance,
															cc);

											// With the non-zero option on and a license, rows
											// whose change text is exactly "0.00" are skipped;
											// otherwise every row is written.
											if (AccountConfigureActivity.pr
													.getBoolean(
															PreferencesKeys.PREFS_NOT_NULL_STAT_LIMIT,
															false)
													&& UpdateService
															.isLicensed(context)) {
												if (!TextUtils.equals("0.00",
														cc)) {
													if (PrevDay == 0)
														PrevDay = day;
													// Rows are grouped by day number: a row whose day
													// differs from the previous row's gets a blank line
													// before it. Days 5, 5 and 4 give "a\nb\n\nc\n".
													if (day == PrevDay) {
														History += s + "\n";
													} else {
														History += "\n" + s
																+ "\n";
														PrevDay = day;
													}
												}
											} else {
												if (PrevDay == 0)
													PrevDay = day;
												if (day == PrevDay) {
													History += s + "\n";
												} else {
													History += "\n" + s + "\n";
													PrevDay = day;
												}
											}
											// On cancellation the partial text is dropped, and the
											// finally block then turns it into the no-data
											// message.
											if (isCancelled()) {
												History = "";
												break;
											}

										} while (cursor.moveToNext());
									}
								} catch (Exception e) {
									BugSenseHandler.sendException(e);
								} finally {
									// The cursor and database are closed here whether the loop
									// finished or failed.
									if (cursor != null && !cursor.isClosed())
										cursor.close();

									if (db != null && db.isOpen())
										db.close();

									// Strips the one trailing newline, so "a\nb\n\nc\n" becomes
									// "a\nb\n\nc"; empty text becomes the no-data message.
									if (!History.equals(""))
										History = History.substring(0,
												History.length() - 1);
									else
										History = "Нет данных";
								}
								return null;
							}

							// Back on the UI thread: hides the progress indicator and the button,
							// and caches the text in map under the title so rebuilt rows reuse it.
							// It then reveals the separator and the text. Any exception in this
							// method is caught and ignored.
							@Override
							protected void onPostExecute(Void result) {
								try {
									getSherlockActivity()
											.setSupportProgressBarIndeterminateVisibility(
													false);
									if (OpenStatsButton != null) {
										OpenStatsButton
												.setVisibility(View.GONE);
										OpenStatsButton.setEnabled(true);
									}
									map.put(title, History);
									DBBalanceTextView.setText(History);
									DBBalanceTextView.setVisibility(View.VISIBLE);
									DBSeparatorTextView
											.setVisibility(View.VISIBLE);
								} catch (Exception e) {
								}
							}
						}).execute();
					}
				});
				mChild.addView(OpenStatsButton);

				// If history for this title was loaded before, it is shown at once and the button
				// is hidden, because toggling any row rebuilds every row.
				final String data = map.get(title);
				if (data != null) {
					OpenStatsButton.setVisibility(View.GONE);
					DBSeparatorTextView.setVisibility(View.VISIBLE);
					DBBalanceTextView.setVisibility(View.VISIBLE);
					DBBalanceTextView.setText(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			addView(mChild, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			// Visibility is set once at construction from the adapter's flag; a toggle creates a
			// new row rather than changing this one.
			mChild.setVisibility(expanded ? View.VISIBLE : View.GONE);
		}

		private TextView mTitle;
		LinearLayout mChild;
		TextView DBBalanceTextView;
	}
}
