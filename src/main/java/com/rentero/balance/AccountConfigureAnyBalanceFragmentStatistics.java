/*
 * Builds a statistics screen for one account as a ListView with fixed header rows (profile name,
 * last update, elapsed time, optional tariff) and one expandable row per counter configured in
 * preference slots. Everything is read from the shared AccountConfigureActivity.pr preferences and
 * AccountConfigureActivity.current_provider, so that activity must set them before this view is
 * built. Tapping a row flips its flag in the adapter's mExpanded array and makes the list rebuild
 * every row. Numeric counter rows show change, expense and income figures, plus a button that
 * loads balance history from SQLite on a background task. Loaded history is cached per counter key
 * in map, so rebuilt rows show it again.
 */
package com.rentero.balance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.rentero.balance.anybalance.AnyBalanceProvider;
import com.rentero.balance.anybalance.AnyBalanceProvider.CounterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AccountConfigureAnyBalanceFragmentStatistics extends
		SherlockFragment {
	
	/**
	 * Bundle key under which mContent is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_CONTENT = "AccountConfigureAnyBalanceFragmentStatistics:Content";
	private static String mContent = "???";
	ListView MainListView;
	/**
	 * Cache from counter key to its formatted history text. A row's constructor creates it on
	 * first use. It outlives the row views that getView recreates after each toggle.
	 */
	HashMap<String, String> map = null;
	BalancesListAdapter adapter;
	List<CounterInfo> ci;
	Context cnt;
    
    public static AccountConfigureAnyBalanceFragmentStatistics newInstance(String content) {
    	AccountConfigureAnyBalanceFragmentStatistics fragment = new AccountConfigureAnyBalanceFragmentStatistics();
    	return fragment;
    }	
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
	        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
	            mContent = savedInstanceState.getString(KEY_CONTENT);
	        }
	}
	 	 
	public static Button OpenStatsButton = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole view is built in code inside one try. On an exception the error goes to
        // BugSense and the outer layout is returned with whatever had been added so far.
        cnt = getActivity();
        LinearLayout m_LinLayout = new LinearLayout(cnt);
        try {
        	m_LinLayout.setOrientation(LinearLayout.VERTICAL);
        	m_LinLayout.setPadding(6, 5, 6, 2);
        	android.widget.LinearLayout.LayoutParams FillParentParams = new android.widget.LinearLayout.LayoutParams(
        		    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        	
	        MainListView = new ListView(cnt);
	        MainListView.setScrollingCacheEnabled(false);
	        
	        TextView ProfileNameTextView = new TextView(cnt);
	        ProfileNameTextView.setText(AccountConfigureActivity.pr.getString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, "Balance Widget"));
	        ProfileNameTextView.setTextAppearance(cnt, android.R.style.TextAppearance_Large);
	        ProfileNameTextView.setGravity(Gravity.CENTER);
	        ProfileNameTextView.setTextColor(Color.WHITE);
	        ProfileNameTextView.setPadding(0, 2, 0, 2);
	        // Header rows are added as non-selectable, but they still take list positions, which
	        // the click handler subtracts.
	        MainListView.addHeaderView(ProfileNameTextView, null, false);

	        TextView UpdateInfoTextView = new TextView(cnt, null,
					android.R.attr.listSeparatorTextViewStyle);
			UpdateInfoTextView.setText(R.string.config_activity_stats_account);
			UpdateInfoTextView.setGravity(Gravity.CENTER);
			MainListView.addHeaderView(UpdateInfoTextView, null, false);

			TextView DateTextView = new TextView(cnt);
			// The resource text must contain a '|' between its two parts. The update date goes
			// after the first part and the time after the second.
			String[] s = getString(R.string.config_activity_stats_last_update)
					.split("\\|");

			DateTextView.setText(s[0] + " "
					+ AccountConfigureActivity.pr.getString(PreferencesKeys.PREFS_DATE, "") + " "
					+ s[1] + " "
					+ AccountConfigureActivity.pr.getString(PreferencesKeys.PREFS_TIME, ""));
			DateTextView.setTextColor(Color.WHITE);
			DateTextView.setGravity(Gravity.FILL);
			DateTextView.setPadding(0, 2, 0, 2);
			MainListView.addHeaderView(DateTextView, null, false);

			TextView DataTextView = new TextView(cnt);

			s = getString(R.string.config_activity_stats_time).split("\\|");
			DataTextView
					.setText(s[0]
							+ " "
							+ AccountConfigureActivity.pr
									.getString(PreferencesKeys.PREFS_ELAPSED_TIME, "0") + " "
							+ s[1]);
			
			DataTextView.setTextColor(Color.WHITE);
			DataTextView.setGravity(Gravity.FILL);
			DataTextView.setPadding(0, 2, 0, 2);
			MainListView.addHeaderView(DataTextView, null, false);
			
			// The tariff line appears only when the tariff preference exists. TextUtils.equals
			// with null is true only for a null value.
			String UserTarif = AccountConfigureActivity.pr.getString(PreferencesKeys.PREFS_COUNTER_PREFIX +"__tariff",null);
			if (!TextUtils.equals(UserTarif,null)) {
				TextView UserTarifTextView = new TextView(cnt);
				UserTarifTextView.setText(getString(R.string.config_activity_stats_tarif)+" "+UserTarif);
				UserTarifTextView.setTextColor(Color.WHITE);	
				UserTarifTextView.setGravity(Gravity.FILL);
				UserTarifTextView.setPadding(0, 2, 0, 2);
				MainListView.addHeaderView(UserTarifTextView, null, false);
			}	

			TextView BalanceTextView = new TextView(cnt, null,
					android.R.attr.listSeparatorTextViewStyle);
			BalanceTextView.setText(R.string.config_activity_stats_counters);
			BalanceTextView.setGravity(Gravity.CENTER);		
			MainListView.addHeaderView(BalanceTextView, null, false);

			
		// Without a current provider, no adapter is set and the list shows only its headers.
		if (AccountConfigureActivity.current_provider!=null) {
			ci = AccountConfigureActivity.current_provider.getCountersOrder();
			ArrayList<CounterInfo> FoundOnlyList = new ArrayList<CounterInfo>();
			// Scans the preference slots counter0 to counter9 in order. Slots left at "--auto--"
			// or empty are skipped, so the list holds at most ten counters in slot order.
			for (int i = 0; i < 10; i++) {
				String cou = AccountConfigureActivity.pr.getString("counter" + i, "--auto--");
				if (!cou.equals("--auto--") && !TextUtils.isEmpty(cou)) {
					CounterInfo Currinfo = AccountConfigureActivity.current_provider.getCounterInfo(cou);
					FoundOnlyList.add(Currinfo);
				}
			}

			// With no configured counters, a centered message layout is returned in place of the
			// list, and m_LinLayout is dropped.
			if (FoundOnlyList.size() <= 0) {
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setLayoutParams(FillParentParams);
				layout.setGravity(Gravity.CENTER);
				TextView text = new TextView(getActivity());
				text.setGravity(Gravity.CENTER);
				text.setText(R.string.config_activity_stats_null);
				text.setTextAppearance(cnt, android.R.style.TextAppearance_Large);
				text.setTextColor(Color.WHITE);
				text.setPadding(20, 20, 20, 20);
				layout.addView(text);
				return layout;
			}
		   adapter = new BalancesListAdapter(cnt, FoundOnlyList);
		    MainListView.setAdapter(adapter);
		    
		}   
	    
		
		    MainListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					try {
					
								// List positions include the header rows. With the tariff header
								// present there are six headers, so position 6 maps to adapter
								// item 0.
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
    * One list row: a title line with the counter name and current value, and, for NUMERIC counters
    * only, a detail block that is shown only when the row is expanded.
    */
   private class BalanceRowView extends LinearLayout {
	   float TextSize = 19f; 
	   LinearLayout mChild;
	   private TextView mTitle;
	   TextView DBBalanceTextView;
	   String format = "%.02f";
        public BalanceRowView(Context context, final CounterInfo Currinfo,
				boolean expanded) {
            super(context);
            setOrientation(VERTICAL);
            
            // A null counter (for example, an unknown key from getCounterInfo) or a null context
            // yields an empty row.
            if (Currinfo == null || context == null)
            return;
            try{
            if (map == null) {
				map = new HashMap<String, String>();
			}
            String current_value = new AccountsTools().getCounterValue(AccountConfigureActivity.pr, Currinfo, true);
            
            mTitle = new TextView(cnt);
            mTitle.setText(Currinfo.name + ": " + current_value);
            mTitle.setTextSize(TextSize);
            mTitle.setTextColor(Color.WHITE);
            addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
           
				if (Currinfo.type == AnyBalanceProvider.CounterInfo.Type.NUMERIC) {
					mChild = new LinearLayout(context);
					mChild.setOrientation(LinearLayout.VERTICAL);

					// The last change is shown red when negative and green otherwise, so a zero
					// change is green. The other six figures use fixed colors: red for expense and
					// green for income.
					float curChange = AccountConfigureActivity.pr.getFloat(Currinfo.key
							+ PreferencesKeys.PREFS_BALANCE_CURRENT_CHANGE, 0f);
					mChild.addView(getNewTextView(AccountConfigureAnyBalanceFragmentStatistics.this.getString(R.string.config_activity_stats_balance_lastchange),
													curChange,
													Currinfo,
													((curChange<0) ? Color.RED: Color.GREEN)));

					mChild.addView(getNewTextView(AccountConfigureAnyBalanceFragmentStatistics.this.getString(R.string.config_activity_stats_balance_day_expense),
															AccountConfigureActivity.pr.getFloat(Currinfo.key
																	+ PreferencesKeys.PREFS_BALANCE_DAY_EXPENSE,
																	0f),
															Currinfo, Color.RED));
					mChild.addView(getNewTextView(AccountConfigureAnyBalanceFragmentStatistics.this.getString(R.string.config_activity_stats_balance_day_income),
															AccountConfigureActivity.pr.getFloat(Currinfo.key
																	+ PreferencesKeys.PREFS_BALANCE_DAY_INCOME,
																	0f),
															Currinfo, Color.GREEN));

					mChild.addView(getNewTextView(AccountConfigureAnyBalanceFragmentStatistics.this.getString(R.string.config_activity_stats_balance_month_expense),
															AccountConfigureActivity.pr.getFloat(Currinfo.key
																	+ PreferencesKeys.PREFS_BALANCE_MONTH_EXPENSE,
																	0f),
															Currinfo, Color.RED));
					mChild.addView(getNewTextView(AccountConfigureAnyBalanceFragmentStatistics.this.getString(R.string.config_activity_stats_balance_month_income),
															AccountConfigureActivity.pr.getFloat(Currinfo.key
																	+ PreferencesKeys.PREFS_BALANCE_MONTH_INCOME,
																	0f),
															Currinfo, Color.GREEN));

					mChild.addView(getNewTextView(AccountConfigureAnyBalanceFragmentStatistics.this.getString(R.string.config_activity_stats_balance_all_expense),
															AccountConfigureActivity.pr.getFloat(Currinfo.key
																	+ PreferencesKeys.PREFS_BALANCE_ALL_EXPENSE,
																	0f),
															Currinfo, Color.RED));
					mChild.addView(getNewTextView(AccountConfigureAnyBalanceFragmentStatistics.this.getString(R.string.config_activity_stats_balance_all_income),
															AccountConfigureActivity.pr.getFloat(Currinfo.key
																	+ PreferencesKeys.PREFS_BALANCE_ALL_INCOME,
																	0f),
															Currinfo, Color.GREEN));

						final TextView DBSeparatorTextView = new TextView(
								cnt, null,
								android.R.attr.listSeparatorTextViewStyle);
						DBSeparatorTextView.setText(R.string.config_activity_stats_balance_history);
						DBSeparatorTextView.setPadding(0, 4, 0, 4);
						// The history separator and text start hidden. They become visible after a
						// load or when map already holds this counter's history.
						DBSeparatorTextView.setVisibility(View.GONE);
						DBSeparatorTextView.setGravity(Gravity.CENTER);
						mChild.addView(DBSeparatorTextView);

						DBBalanceTextView = new TextView(cnt);
						DBBalanceTextView.setTextColor(Color.WHITE);
						DBBalanceTextView.setVisibility(View.GONE);
						DBBalanceTextView.setPadding(0, 2, 0, 2);
						mChild.addView(DBBalanceTextView);
						
						final Button OpenStatsButton = new Button(cnt);						
						OpenStatsButton.setText(R.string.config_activity_stats_balance_history);
						// The button is kept non-focusable so that the ListView still delivers
						// item clicks for the row, which toggle expansion.
						OpenStatsButton.setFocusable(false);
						OpenStatsButton.setFocusableInTouchMode(false);
						OpenStatsButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Reads the counter's history rows in the background into History,
								// then onPostExecute publishes the text and caches it in map.
								new AsyncTask<String, Void, Void>(){
									String History = "";

									@Override
									protected Void doInBackground(
											String... params) {

										SQLiteDatabase db = null;
										Cursor cursor = null;
										long last_day = 0;
										
										try {
											// Each account and counter key pair has its own
											// database through DbOpenHelper.
											db = new DbOpenHelper(
													cnt,
													AccountConfigureActivity.AccountID, Currinfo.key)
													.getWritableDatabase();
											// Limiting history to the current month needs both the
											// preference and a license. Time.month is zero-based,
											// hence the +1 when matching the stored month. Rows
											// come newest first by _id.
											boolean MonthStat = AccountConfigureActivity.pr.getBoolean(PreferencesKeys.PREFS_MONTH_STAT_LIMIT, false);
											if (MonthStat && UpdateService
												.isLicensed(context)) {
												Time t = new Time();
												t.setToNow(); // get time/date/timezone
												cursor = db.query(DbOpenHelper.TABLE_NAME, null,
														"year=? AND month=?", new String[] { String.valueOf(t.year), String.valueOf(t.month+1)}, null,
														null, "_id DESC");
											} else
												cursor = db.query(DbOpenHelper.TABLE_NAME, null,
														null, null, null, null,
														"_id DESC");
											cursor.moveToFirst();

											if (!cursor.isAfterLast()) {

												do {
													long year = cursor
															.getLong(cursor
																	.getColumnIndex("year"));
													long month = cursor
															.getLong(cursor
																	.getColumnIndex("month"));
													long day = cursor
															.getLong(cursor
																	.getColumnIndex("day"));
													long hour = cursor
															.getLong(cursor
																	.getColumnIndex("hour"));
													long minute = cursor
															.getLong(cursor
																	.getColumnIndex("minute"));
													long second = cursor
															.getLong(cursor
																	.getColumnIndex("second"));

													String balance = cursor
															.getString(cursor
																	.getColumnIndex("balance"));

													String cc = cursor
															.getString(cursor
																	.getColumnIndex("current_change"));
													
													// The update_type column indexes this string array.
													// The range check below requires it to hold at least
													// eight entries.
													String [] updateTypes = getResources().getStringArray(R.array.config_activity_update_types);
													int ut = cursor.getInt(cursor
														.getColumnIndex("update_type"));
													
													// out-of-range update types fall back to the first entry
													if (ut < 0 || ut > 7) ut = 0;
													

													// Each entry is day.month.year hh:mm:ss, then the
													// balance and the change in parentheses, then the
													// update type label. Numbers are zero-padded to two
													// digits.
													String s = String
															.format("%02d.%02d.%02d %02d:%02d:%02d:  %s  (%s)",
																	day,
																	month,
																	year,
																	hour,
																	minute,
																	second,
																	balance,
																	cc);
													s+=" " + updateTypes[ut];
													
													

													// With the non-zero filter enabled and licensed,
													// rows whose change text is exactly "0.00" are left
													// out. Other formats of zero, such as "0", still
													// pass.
													if (AccountConfigureActivity.pr.getBoolean(
															PreferencesKeys.PREFS_NOT_NULL_STAT_LIMIT,
															false)
															&& UpdateService
																	.isLicensed(context)) {
														if (!TextUtils
																.equals("0.00",
																		cc)) {

															
															// Entries are grouped by day-of-month. The first row
															// sets last_day. When the day number changes, a
															// blank line is inserted before that entry.
															if (last_day == 0) last_day = day;
															if (day!= last_day){
																History += "\n" + s + "\n";
																last_day = day;
															}
															else
															History += s
																	+ "\n";
														}
													} else {

														if (last_day == 0) last_day = day;
														if (day!= last_day){
															History += "\n" + s + "\n";
															last_day = day;
														}														
														else
														History += s + "\n";
													}
													
													// A cancelled task discards its partial text, so the
													// "no data" message is shown instead.
													if (isCancelled()) 
														{
															History = "";
															break;
														}
												} while (cursor.moveToNext());
											}

										} catch (Exception e) {
											BugSenseHandler.sendException(e);
										} finally {
											if (cursor != null
													&& !cursor.isClosed())
												cursor.close();
											if (db != null && db.isOpen())
												db.close();

											// This runs in finally, so after an exception any text
											// gathered so far is still shown. The trailing newline
											// is cut off, and an empty result becomes the "no
											// data" string.
											if (!History.equals(""))
												History = History.substring(0,
														History.length() - 1);
											else
												History = cnt.getString(R.string.config_activity_no_data);
											
											}
									return null;
										
								}
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										// The button is disabled while loading so that a second
										// tap cannot start another task for the same row.
										OpenStatsButton.setEnabled(false);
										OpenStatsButton.setText(R.string.dialog_please_wait);
										getSherlockActivity()
				                				.setSupportProgressBarIndeterminateVisibility(true); 
									}
									
									@Override
									protected void onPostExecute(
											Void result) {
										try{
										// Any exception while publishing is swallowed. This
										// includes the case where getSherlockActivity() returns
										// null because the fragment is no longer attached.
										getSherlockActivity()
			                				.setSupportProgressBarIndeterminateVisibility(false); 											
										if (OpenStatsButton!=null){
											OpenStatsButton.setVisibility(View.GONE);
											OpenStatsButton.setEnabled(true);
										}
										// Cached so that rows rebuilt later by getView show this
										// history without querying again.
										map.put(Currinfo.key, History);									
										DBBalanceTextView.setText(History);
										DBBalanceTextView.setVisibility(View.VISIBLE);
										DBSeparatorTextView.setVisibility(View.VISIBLE);
										}
										catch (Exception e){
										}
											
									}							
									
								}.execute();
							}
						});
						
						mChild.addView(OpenStatsButton);
				
					
				
					String Balance = "";
					// A cached history skips the button and shows the stored text at once.
					if ((Balance = map.get(Currinfo.key)) != null) {
						OpenStatsButton.setVisibility(View.GONE);
						DBSeparatorTextView.setVisibility(View.VISIBLE);
						DBBalanceTextView.setVisibility(View.VISIBLE);
						DBBalanceTextView.setText(Balance);

					}

					addView(mChild, new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
					// Only the title line stays visible for collapsed rows. Non-numeric counters
					// never get a detail block, so toggling them shows no difference.
					mChild.setVisibility(expanded ? View.VISIBLE : View.GONE);
				}
            }
            catch (Exception e){e.printStackTrace();}
        }
		
		/**
		 * Builds one detail line: the label, then the value formatted by CounterInfo.validate for
		 * this counter, in the given color.
		 */
		TextView getNewTextView(String name, float val, CounterInfo current, int color){
			TextView mTextView = new TextView(cnt);
			mTextView.setText(name+" "+ AnyBalanceProvider.CounterInfo.validate(AccountConfigureActivity.pr, current, String.valueOf(val), true, true));
			mTextView.setTextColor(color);
			mTextView.setGravity(Gravity.FILL);
			mTextView.setPadding(0, 2, 0, 2);	
			return mTextView;
		}
    }

	private class BalancesListAdapter extends BaseAdapter {
		/**
		 * One expansion flag per adapter position. The slot scan yields at most ten counters, so
		 * eighty flags cover every position. Only the first counter starts expanded.
		 */
		private boolean[] mExpanded = new boolean[80];
		{
			mExpanded[0] = true;
		}
		private Context mContext;
		List<CounterInfo> mMainArrayList;
		
		public BalancesListAdapter(Context context,
				List<CounterInfo> mArrayList) {
			mContext = context;
			mMainArrayList = mArrayList;
		}
		
		@Override
		public int getCount() {
			return mMainArrayList.size();
		}

		/**
		 * Returns the position itself, not the CounterInfo. Callers that need the counter must
		 * index mMainArrayList.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and a new row is built on every call. Expansion state
			// survives only in mExpanded, and history only in map.
			BalanceRowView sv = new BalanceRowView(mContext, mMainArrayList.get(position), mExpanded[position]);
			return sv;
		}

		/**
		 * Flips one flag and notifies the list, which calls getView again and rebuilds the rows
		 * with the new state.
		 */
		public void toggle(int position) {
            mExpanded[position] = !mExpanded[position];            
            notifyDataSetChanged();
        }
	
	} 
}
