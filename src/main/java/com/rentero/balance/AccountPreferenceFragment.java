/*
 * Builds the settings screen for one account and keeps its schedule and notification rules in
 * preferences. onCreate points the preference manager at a file named after the account ID, then
 * inflates fixed XML, the provider's own preference file and ten counter lists whose choices come
 * from the provider's counters. The hourly schedule lives in the global default preferences as
 * "scheduled0" to "scheduled23" strings of "|id:N" entries. Notification rules live in the account
 * file as numbered key groups, shown as checkboxes under "notification_separator". The fragment
 * listens for preference changes to refresh summaries, toggle the status-bar notification and flag
 * that settings changed.
 */
package com.rentero.balance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.rentero.balance.anybalance.AnyBalanceProvider;
import com.rentero.balance.anybalance.AnyBalanceProvider.CounterInfo;
import com.rentero.balance.anybalance.AutoSummaryPreferenceHelper;
import com.rentero.balance.anybalance.PreferencesInflater;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

public class AccountPreferenceFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {
	/**
	 * Taken from getActivity() in onCreate and used for every preference, dialog and adapter the
	 * fragment creates.
	 */
	Context mContext;
	AnyBalanceProvider prov = null;
	/**
	 * The account's own preference file, set up in onCreate; the notification slots and the
	 * counter values shown in labels are read from it.
	 */
	SharedPreferences prefs;
	AutoSummaryPreferenceHelper m_asph;
	/**
	 * Row picked in the counter spinner of the add-notification dialog; it indexes NumericCounters
	 * when OK is pressed and keeps its value from the previous dialog until the spinner reports a
	 * new selection.
	 */
	int spinnerOneSelection = 0;
	/**
	 * Row picked in the action spinner; it selects the action text and, for time counters, the
	 * threshold.
	 */
	int spinnerTwoSelection = 0;
	/**
	 * Threshold field of the add-notification dialog, looked up once the counter spinner reports a
	 * selection; the OK handler reads the typed value from it.
	 */
	View editText1 = null;
	PreferenceScreen ps;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Everything after super.onCreate is inside one try, so an exception at any step stops the
		// rest of the setup and is only printed.
		try {
			prov = new AnyBalanceProvider(AccountConfigureActivity.ActiveProfile, 0);
			// Change preferences file
			PreferenceManager pm=getPreferenceManager();
			// Must come before any addPreferencesFromResource call so that every inflated
			// preference reads and writes the per-account file instead of the default one.
			pm.setSharedPreferencesName(String.valueOf(AccountConfigureActivity.AccountID));
			prefs = pm.getSharedPreferences();
			//Если аккаунт еще не настроен, и он не находится в scheduled0 добавляем его
			if (!prefs.getBoolean(PreferencesKeys.IsAccountAlreadyConfigured, false)){
				// The global default preferences hold the schedule for all accounts, so a new
				// account starts out scheduled for hour slot 0.
				String val = UpdateService.DefaultSharedPreferences.getString("scheduled0", "");
				// Whole "|"-separated entries are compared, so "id:1" is not found inside "id:12". New
				// accounts are placed in hour slot 0 only.
				if (!isScheduled(val)){
					// Appends one entry: with account 5, "" becomes "|id:5" and "|id:3" becomes
					// "|id:3|id:5"; the leading empty segment does no harm to isScheduled or to
					// split.
					UpdateService.DefaultSharedPreferences.edit().putString("scheduled0", val+"|id:"+AccountConfigureActivity.AccountID).commit();
				}
			}
			//Инфлейтим то что нам даёт сам андроид
			addPreferencesFromResource(R.xml.anybalance_provider_preferences);
			//Инфлейтим провайдер
			ps = this.getPreferenceScreen();
			//Даем взвод Инфлейтеру!
			try{
				// Path is the providers directory, the provider's text ID, "/" and the file named
				// under "preferences"; if it fails, the exception is swallowed so the screen still
				// shows the fixed parts around it.
				new PreferencesInflater().inflate(new File(UpdateService.getProvidersDir(mContext) + prov.m_textid+"/" + prov.m_files.get("preferences")), ps);
			}catch(Exception e){}
			//Инфлейтим дополнительные настройки
			addPreferencesFromResource(R.xml.anybalance_provider_preferences_after);
			//Инфлейтим список счетчиков
			addPreferencesFromResource(R.xml.anybalance_provider_counters_preferences);
			// Creates the ten empty counter lists; the next call fills their entries, with
			// all=true reserving a "hide" row and an "auto" row at the top.
			inflateCountersList(ps, prov);
			initializeCounterListPreferences(ps, prov, true);
			// Автоматически обновляем summary для ListPreference и EditTextPreference
			m_asph = new AutoSummaryPreferenceHelper();
			// Runs after every preference has been added so the helper sets summaries for the
			// whole screen.
			m_asph.setInitialSummaries(ps);
			findPreference("stats_account_set").setTitle(prov.m_name);
			// When no custom name is stored, the provider name is written as the default; this
			// happens before the listener is registered, so it does not mark the settings as
			// changed.
			if (prefs.getString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, null) == null) {
				EditTextPreference edit = (EditTextPreference)findPreference(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME);
				edit.setText(prov.m_name);
				edit.setSummary(prov.m_name);
			}
			// Runs after inflation because it looks up keys that the XML and provider files
			// create.
			setUnlicensedInactive();
			//Нотификации
			setNotificationsPreference();
			setAddNotifButtonPreference();
			setSchedule();
			// Registered last, so the setup writes above don't trigger the change handler.
			prefs.registerOnSharedPreferenceChangeListener(this);
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
	}
	/** Whether an hour's "scheduledN" value lists this account: whole "|"-separated entries are compared. */
	static boolean isScheduled(String val){
		// Wraps the value in "|" so every entry is bounded on both sides: for "|id:3|id:12",
		// account 12 matches "|id:12|" while account 1 finds no "|id:1|".
		return ("|"+val+"|").contains("|id:"+AccountConfigureActivity.AccountID+"|");
	}
	void setSchedule(){
		// Clicking opens a 24-item multi-choice dialog; item i stands for the key "scheduled"+i.
		findPreference("SetupSchedule").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	String val;
            	// Final array so the anonymous listeners can read and change it; it starts as the
            	// stored state and collects the user's toggles until OK.
            	final boolean[] checked = new boolean[24];
            	for (int i = 0; i < 24; i++){
            		try{
            			val = UpdateService.DefaultSharedPreferences.getString("scheduled"+i, "");
            			// split takes a regex, so the pipe is escaped; empty segments from a
            			// leading or doubled "|" never equal "id:N".
            			String[] vars = val.split("\\|");
            			if (vars != null){
            				for (int j=0; j < vars.length; j++){
            					String curr = vars[j];
            					// An exact segment comparison, so "id:1" does not match "id:12",
            					// as in the checks used when writing.
            					if (curr.equals("id:"+AccountConfigureActivity.AccountID)){
            						checked[i] = true;
            					}
            				}
            			}
            		}catch (Exception e){e.printStackTrace();}
            		finally{
            			// In finally, so it runs once per hour slot on every pass of the loop,
            			// even when reading that slot throws, and all of this happens before the
            			// dialog opens.
            			IntentReceiverAlarm.setSchedule(mContext, 0);
            		}
            	}
            	AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.config_activity_schedule_updates_short)
                .setMultiChoiceItems(R.array.config_activity_scheduled_periods_array, checked, 
                		new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which,
									boolean isChecked) {
								checked[which] = isChecked;
							}
						})
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	try{
                    		String val;
                    		// All 24 slots are edited through one editor and written by the single
                    		// commit after the loop.
                    		Editor pre = UpdateService.DefaultSharedPreferences.edit();
                    		for (int i = 0; i < 24; i++){
                    			val = UpdateService.DefaultSharedPreferences.getString("scheduled"+i, "");
                    			boolean enabled = checked[i];
                    			if (enabled){
                    				// whole entries are compared, so for account 1 a stored
                    				// "id:12" does not count as present.
                    				if (!isScheduled(val))
                    				pre.putString("scheduled"+i,val+"|id:"+AccountConfigureActivity.AccountID);
                    			}else{
                    				// Removal keeps neighbours intact: the lookarounds require
                    				// start or "|" before and end or "|" after, so for account 1
                    				// "|id:1|id:12" becomes "||id:12", and the empty segment left
                    				// behind is tolerated by split and isScheduled.
                    				if (isScheduled(val))
                    				pre.putString("scheduled"+i, val.replaceAll("(?<![^|])id:"+AccountConfigureActivity.AccountID+"(?![^|])", ""));
                    			}
                    		}
                    		pre.commit();
                    	}catch(Exception e){e.printStackTrace();}
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                	
                    // Cancel writes nothing, so toggles made in the dialog are dropped.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    }
                });
            	mDialog.show();
                return true;
            }
        });
	}
	/**
	 * Adds one checkbox for each slot whose NOTIFICATION_SET flag is true; the checkbox key is
	 * NOTIFICATION_ENABLED+i, so its checked state is stored in that slot's key group.
	 */
	void setNotificationsPreference(){
		Preference pre;
		for (int i = 0; i < PreferencesKeys.MAX_NOTIFICATIONS; i++){
			if (prefs.getBoolean(PreferencesKeys.NOTIFICATION_SET+i,false)){
				pre = new CheckBoxPreference(mContext);
				pre.setKey(PreferencesKeys.NOTIFICATION_ENABLED+i);
	    		pre.setTitle(getString(R.string.notification)+" "+(i+1));
	    		// Falls back to "Notification N" where N is the slot index plus one, e.g. slot 0
	    		// shows "Notification 1".
	    		pre.setSummary(prefs.getString(PreferencesKeys.NOTIFICATION_TEXT+i, getString(R.string.notification)+" "+(i+1)));
	    		// The intent's "id" extra carries the slot index to the change listener, which has
	    		// no other way to know which slot it belongs to.
	    		pre.setIntent(new Intent(mContext,AccountConfigureActivity.class).putExtra("id", i));
	    		pre.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						try{
							boolean val = (Boolean)newValue;
							final int id = preference.getIntent().getExtras().getInt("id");
							// Only unchecking asks anything; the dialog cannot be dismissed, and
							// "disable" leaves the rule stored but off, while "delete" clears it.
							if (!val){
								AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext);
								mDialog.setTitle(R.string.app_name);
								mDialog.setIcon(R.drawable.icon);
								mDialog.setMessage(R.string.config_activity_dialog_notification);
								mDialog.setPositiveButton(R.string.dialog_disable, new DialogInterface.OnClickListener(){
		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                            	
		                            }
		                        });
								mDialog.setCancelable(false);
								mDialog.setNegativeButton(R.string.dialog_delete, new DialogInterface.OnClickListener(){
		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                            	// Clearing NOTIFICATION_SET frees the slot so
		                            	// getNextFreeNotificationID can hand it out again.
		                            	prefs.edit().
		                            	putBoolean(PreferencesKeys.NOTIFICATION_SET+id,false).
		                            	putBoolean(PreferencesKeys.NOTIFICATION_ENABLED+id,false).
		                            	putInt(PreferencesKeys.NOTIFICATION_VAL+id, 0).
		                            	putString(PreferencesKeys.NOTIFICATION_TEXT+id, null).
		                            	commit();
		                            	Preference pr = ps.findPreference(PreferencesKeys.NOTIFICATION_ENABLED+id);
		                            	((PreferenceGroup) findPreference("notification_separator")).removePreference(pr);
		                            }
		                        });
								mDialog.show();
							}
						}catch (Exception e){e.printStackTrace();}
						// Returning true in every case lets the new checked state be saved,
						// whichever button is then pressed.
						return true;
					}
    			});
	    		((PreferenceGroup) findPreference("notification_separator")).addPreference(pre);
	    		// Set after the row joins the hierarchy, so it is greyed out while the
	    		// balance-notification switch is off.
	    		pre.setDependency(PreferencesKeys.PREFS_BALANCE_NOTIF_ENABLED);
			}
		}
	}
	void setAddNotifButtonPreference(){
		findPreference("AddNotification").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	try{
            		//Проверяем, есть ли свободный ID для уведомления
	            	if (getNextFreeNotificationID() == -1){
	        			UpdateService.showToastInMainThread("Слишком много уведомлений, максимальное число уведомлений: "+PreferencesKeys.MAX_NOTIFICATIONS+"\nУдалите неиспользуемые уведомления");
	        			return false;
	        		}else{
	        			//Создаем переменные и адаптеры для диалога
			    		ArrayAdapter<String> ShowCountersAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
			    		ShowCountersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    		
			    		// Only counters passing isNumericInEssence are offered; NumericCounters is
			    		// filled in the same order as the adapter, so a spinner position indexes
			    		// it directly.
			    		List<CounterInfo> counters = prov.getCountersOrder();
			    		final List<CounterInfo> NumericCounters = new ArrayList<CounterInfo>();
			    		CounterInfo Currinfo;
			    		//Считываем все числовые счетчики
			    		
			    		for (int t = 0; t < counters.size(); t++){
			    			Currinfo = counters.get(t);
			    			if (Currinfo.isNumericInEssence()){
			    				NumericCounters.add(Currinfo);
			    				// The counter's current value is shown in the label, e.g.
			    				// "Balance:: 120".
			    				String current_value = new AccountsTools().getCounterValue(AccountConfigureActivity.pr, Currinfo, true);
			    				//Добавляем эти счетчики в адаптер диалога
			    				ShowCountersAdapter.add(Currinfo.name+":: "+current_value);
			    			}
			    		}
	    				final View mParent = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_notification, null);
					    Spinner dialogCountersSpinner = (Spinner) mParent.findViewById(R.id.dialogCountersSpinner);
					    dialogCountersSpinner.setAdapter(ShowCountersAdapter);
					    // Each counter selection rebuilds the action list: time counters get the
					    // date actions and hide the threshold field, other counters get the
					    // numeric actions and show it.
					    dialogCountersSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					    	
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
								
								spinnerOneSelection = pos;
								final View textView3 = mParent.findViewById(R.id.textView3);
								editText1 = mParent.findViewById(R.id.editText1);
								ArrayAdapter<String> ActionsAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item);
				    		    ActionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				    		    CounterInfo counter = NumericCounters.get(pos);
				    		    //адаптер для счетчиков даты будет отличаться
				    		    if(counter.isNumericInEssence()){
				    		    	Resources res = getResources();
				    		    	String[] arr;
				    		    	if (counter.type == CounterInfo.Type.TIME){
				    		    		arr = res.getStringArray(R.array.config_activity_notif_date_actions);
				    		    		for(int o = 0; o < arr.length; o++){
				    		    			ActionsAdapter.add(arr[o]);
				    		    		}
				    		    		if (textView3 != null) textView3.setVisibility(View.GONE);
				    		    		if (editText1 != null)editText1.setVisibility(View.GONE);
				    		    	}else{
				    		    		arr = res.getStringArray(R.array.config_activity_notif_actions);
				    		    		for(int o = 0; o < arr.length; o++){
				    		    			ActionsAdapter.add(arr[o]);
				    		    		}
				    		    		if (textView3 != null) textView3.setVisibility(View.VISIBLE);
				    		    		if (editText1 != null)editText1.setVisibility(View.VISIBLE);
				    		    	}
				    		    }
				    		    Spinner dialogCountersActionsSpinner = (Spinner) mParent.findViewById(R.id.dialogCountersActionsSpinner);
				    		    dialogCountersActionsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

									@Override
									public void onItemSelected(
											AdapterView<?> parent, View view,
											int position, long id) {
										spinnerTwoSelection = position;
										
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> parent) {
										
									}
				    		    	
				    		    });
				    		    //Создаем адаптер действий
				    		    dialogCountersActionsSpinner.setAdapter(ActionsAdapter);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
						    
						});
					    //Открываем диалог
						AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext);
		            	mDialog.setTitle(R.string.config_activity_notification_add_short);
		                mDialog.setIcon(R.drawable.icon);
		                mDialog.setView(mParent);
		                // The threshold text is parsed as a long: empty text gives 0, and
		                // non-numeric text throws, which the catch below absorbs, so nothing is
		                // saved.
		                mDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	try{
		                    		//Читаем введённое пороговое значение
		                    		String s = ((EditText)editText1).getText().toString();
		                    		long val;
		                    		if (s.equals("")){
		                    			val = 0;
		                    		}else{
		                    			val = Long.parseLong(s);
		                    		}
		                    		CounterInfo counter = NumericCounters.get(spinnerOneSelection);
		                    		if (counter.isNumericInEssence()){
		                    			// The free slot is looked up again at save time, when the
		                    			// dialog's result is written.
		                    			int i = getNextFreeNotificationID();
		                    			Resources res = getResources();
		    			    		    	String[] arr;
		                    			// For time counters the threshold comes from the chosen
		                    			// action, in milliseconds; positions above 4 keep the
		                    			// value read from the text field.
		                    			if(counter.type == CounterInfo.Type.TIME){
		                    				arr = res.getStringArray(R.array.config_activity_notif_date_actions);
		                    				//Для счетчиков даты порог задаётся выбранным действием, в миллисекундах
		                    				if (spinnerTwoSelection == 0) val = 0;
		                    				else if (spinnerTwoSelection == 1) val = 86400000; //один день
		                    				else if (spinnerTwoSelection == 2) val = 172800000; //два дня
		                    				else if (spinnerTwoSelection == 3) val = 259200000; //три дня
		                    				else if (spinnerTwoSelection == 4) val = 604800000; //неделя
		                    			} else arr = res.getStringArray(R.array.config_activity_notif_actions);
		                    			Editor ed = prefs.edit();
		                    			// Builds the row summary from two fixed texts, the counter
		                    			// name and the action, both lower-cased; for a non-time
		                    			// counter with threshold 500 it ends in " (500)".
		                    			s = getString(R.string.config_activity_notification_checkbox_text_one)+" "+
		                    					counter.name.toLowerCase()+
		                    					getString(R.string.config_activity_notification_checkbox_text_two)+" "+
		                    					arr[spinnerTwoSelection].toLowerCase()+(counter.type == CounterInfo.Type.TIME?"":(" ("+val+")"));
		                    			// The whole key group for the slot is written in one
		                    			// commit; NOTIFICATION_COUNTER links the rule to the
		                    			// counter by its key.
		                    			ed.putBoolean(PreferencesKeys.NOTIFICATION_SET+i, true).
		                    				putBoolean(PreferencesKeys.NOTIFICATION_ENABLED+i, true).
		                    				putLong(PreferencesKeys.NOTIFICATION_VAL+i, val).
		                    				putInt(PreferencesKeys.NOTIFICATION_ACTION+i, spinnerTwoSelection).
		                    				putString(PreferencesKeys.NOTIFICATION_COUNTER+i, counter.key).
		                    				putString(PreferencesKeys.NOTIFICATION_TEXT+i, s).
		                    				commit();
		                    			((PreferenceGroup) findPreference("notification_separator")).removeAll();
		                    			setNotificationsPreference();
		                    		}
		                    	}catch (Exception e){e.printStackTrace();}
		                    }
		                });
		                mDialog.setNegativeButton(R.string.dialog_cancel, null);
		                mDialog.show();
	        		}
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	return true;
            }
        });
	}
	/**
	 * Returns the lowest slot whose NOTIFICATION_SET flag is false, so with slots 0 and 2 taken it
	 * returns 1, reusing gaps left by deletions, and -1 when none is free.
	 */
	int getNextFreeNotificationID(){
		int i;
		int ret = -1;
		for(i = 0; i < PreferencesKeys.MAX_NOTIFICATIONS; i++){
			boolean enabled = prefs.getBoolean(PreferencesKeys.NOTIFICATION_SET+i,false);
			if (!enabled){
				ret = i;
				break;
			}
		}
		return ret;
	}
	/**
	 * When the app is not licensed, each listed preference gets the pro-only note and is disabled;
	 * a missing key throws inside its own try, so the remaining keys are still handled.
	 */
	void setUnlicensedInactive(){
		String[] LicensedOnly = {"UpdateOnCall",
								"UpdateOnSMS",
								"MonthStatLimit",
								"NotNullStatLimit",
								"AddNotification",
								"BalanceNotificationEnabled",
								};
		boolean licensed = UpdateService.isLicensed(getActivity());
		if (!licensed)
		for(int i =0; i < LicensedOnly.length; i++){
			try {
				Preference pr = findPreference(LicensedOnly[i]);
				// A summary "Update on call" becomes "Update on call", a newline and the pro-only
				// text; an empty summary becomes the pro-only text alone.
				pr.setSummary((TextUtils.isEmpty(pr.getSummary())?"":(pr.getSummary()+"\n")) + getString(R.string.config_activity_pro_only));
				pr.setEnabled(licensed);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Adds ten list preferences keyed "counter0" to "counter9" with empty entries, which
	 * initializeCounterListPreferences fills; the default "--auto--" matches the value it places
	 * at reserved row 1.
	 */
	void inflateCountersList(PreferenceScreen ps, AnyBalanceProvider prov){
		String item;
		ListPreference list;
		for(int i = 0; i < 10; i++){
			item = getString(R.string.counter) + " " + (i + 1);
			list = new ListPreference(mContext);
			list.setKey("counter" + i);
			list.setTitle(item);
			list.setEntries(new String[] {});
			list.setEntryValues(new String[] {});
			list.setDefaultValue("--auto--");
			list.setSummary("||" + "{@s}");
			list.setDialogTitle(item);
			ps.addPreference(list);
		}
	}
	/**
	 * Обновляем список возможных списковых счетчиков для данного провайдера
	 * @param ps
	 * @param prov
	 * @param all
	 */
	public void initializeCounterListPreferences(PreferenceScreen ps, AnyBalanceProvider prov, boolean all) {
		String[] names, values;
		// Without a provider the only choice is the hide entry, whose value is the empty string.
		if (prov == null) {
			names = new String[] {ps.getContext().getString(R.string.counter_hide_this_counter)};
			values = new String[] {""};
		} else {
			List<CounterInfo> counters = prov.getCountersOrder();
			// Reserved rows sit at the front of the arrays, left empty by addAccountCounters and
			// filled just below.
			int reserved = all?2:1;
			Pair<String[], String[]> namevals = addAccountCounters(counters, reserved, null);
			names = namevals.first;
			values = namevals.second;
			names[0] = ps.getContext().getString(R.string.counter_hide_this_counter);
			values[0] = "";
			if(reserved > 1){ 
				names[1] = ps.getContext().getString(R.string.counter_auto);
				values[1] = "--auto--";
			}
		}
		
		// Walks "counter0", "counter1", … until the first missing key, so every consecutive
		// counter list gets the same entries.
		for(int i=0; ; i++){
			Preference pref = ps.findPreference("counter" + i);
			if(pref == null)
				break;
			ListPreference lp = (ListPreference)pref;
			lp.setEntries(names);
			lp.setEntryValues(values);
		}
	}
	public Pair<String[], String[]> addAccountCounters(List<CounterInfo> counters, int reserved, String prefix) {
		// Sorts by name ignoring case; names equal apart from case share one map entry, so the
		// arrays get one row per distinct name.
		TreeMap<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		HashMap<String, CounterInfo> counterz = new HashMap<String, CounterInfo>();
		for (CounterInfo val : counters) {
			map.put(val.name, val.key);
			counterz.put(val.name, val);
		}

		// Rows are the distinct names plus the reserved rows: five names with two reserved give
		// seven rows, indices 0 and 1 left for the caller.
		String[] names = new String[map.size() + reserved];
		String[] values = new String[map.size() + reserved];

		addAccountCounters(map, counterz, reserved, names, values, prefix);
		return new Pair<String[], String[]>(names, values);
	}
	public void addAccountCounters(TreeMap<String, String> map, HashMap<String, CounterInfo> counterz, int startIndex, 
	String[] names, String[] values, String prefix) {
		int i = startIndex;
		for (Entry<String, String> entry : map.entrySet()) {
			String name = entry.getKey();
			CounterInfo counter = counterz.get(name);
			// The value is read from the screen's own preferences and shown in brackets, e.g.
			// "Balance [120]"; the stored value of the row is the counter key.
			String curval = new AccountsTools().getCounterValue(ps.getSharedPreferences(), counter, true);
			name += " [" + curval + "]";
			if (prefix != null)
				name = prefix + name;
			names[i] = name;
			values[i] = entry.getValue();
			i++;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Listening again on resume balances the unregister in onPause.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stops change callbacks while the fragment is not in the foreground.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try{
			// The summary helper runs first, so the shown text follows any key that changes.
			if(m_asph != null) m_asph.onSharedPreferenceChanged(getPreferenceScreen(), sharedPreferences, key);
			
			if (TextUtils.equals(key,PreferencesKeys.PREFS_SHOW_IN_STATUSBAR)){
				boolean val = sharedPreferences.getBoolean(key, false);
				// Switching off cancels the status-bar notification whose ID is the account ID;
				// switching on posts a loading notification under the same ID.
				if (!val){UpdateService.mNotificationManager.cancel(AccountConfigureActivity.AccountID);}
				else{
					UpdateService.AddNotif(mContext, getString(R.string.notification_data_load), getString(R.string.app_name), getString(R.string.notification_data_load), false, null, AccountConfigureActivity.AccountID);
				}
			}else if (TextUtils.equals(key, PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME) || key.contains("counter")) {
				AccountConfigureActivity.IsSettingsChanged = true;
			}
		}catch(Exception e){e.printStackTrace();}
	}
}
