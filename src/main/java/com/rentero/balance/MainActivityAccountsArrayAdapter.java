/*
 * Binds each account row of a list screen. The row's label is used to look up a provider in
 * MainActivityAccountsListFragment.ProvidersMap, and that provider's SharedPreferences supply the
 * balance, daily income and expense, user or tariff line, last-update time and status icon.
 * Providers whose name contains "ab-" go through AnyBalanceProvider and the counterN settings; the
 * others go through deprecated_JSProvidersAPI. Provider objects and logo drawables are cached in
 * static maps, and the constructor stores itself statically so UpdateView can clear those caches
 * and redraw the latest adapter.
 */
package com.rentero.balance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentero.balance.anybalance.AnyBalanceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivityAccountsArrayAdapter extends ArrayAdapter<String> {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Row labels, also handed to the superclass; each label is a key into ProvidersMap and into
	 * the images cache.
	 */
	private final ArrayList<String> values;
    Drawable DefaultDrawable;
    Drawable UpdateOK;
    Drawable UpdateUpdating;
    Drawable UpdateError;
    Drawable UpdateQueue;
	Resources res;
	Vibrator vibrator;
	
	/**
	 * The most recently constructed adapter, which UpdateView notifies.
	 */
	static MainActivityAccountsArrayAdapter adapter;
    static Handler handler = null;
    /**
     * Set from getView's parent the first time a row is inflated.
     */
    static ListView mListView;
    
    /**
     * Keyed by full row label, while providers is keyed by profile name and holds either
     * AnyBalanceProvider or deprecated_JSProvidersAPI objects, cast according to the "ab-" test on
     * that name.
     */
    static HashMap<String, Drawable> images;
    static HashMap<String, Object> providers;
	
	public MainActivityAccountsArrayAdapter(Context context, ArrayList<String> values) {
		
		super(context, R.layout.main_activity_row_item, values);
		this.mContext = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.values = values;

		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		this.res = context.getResources();
		
	    this.DefaultDrawable = res.getDrawable(R.drawable.icon);
	    this.UpdateOK        = res.getDrawable(R.drawable.widget_ok);
	    this.UpdateUpdating  = res.getDrawable(R.drawable.widget_updating);
	    this.UpdateError     = res.getDrawable(R.drawable.widget_error);
	    this.UpdateQueue     = res.getDrawable(R.drawable.widget_queue);
	    
	    adapter = this;

	    // reset the icon and provider caches
	    images = new HashMap<String, Drawable>();
	    // Because these are static, constructing a new adapter drops every cache entry built by an
	    // earlier one.
	    providers = new HashMap<String, Object>();
	    
        handler = new Handler();
        
	}
	
	/**
	 * Holds a row's child views, found once per inflated row and stored as its tag, so recycled
	 * rows skip findViewById.
	 */
	static class ViewHolder {
		
        TextView RowBalance1;
        TextView RowBalanceIncome;
        TextView RowBalanceExpense;
        LinearLayout RowBalanceChangesLayout;
        TextView CustomProfileNameTextView;
        TextView RowUserName;
        TextView Profile;
        TextView UpdateTime;
        ImageView RowUpdateStatus;
        ImageView LogoImageView;
	}
	
	/**
	 * All binding sits in one try; any exception is printed and the row is returned as is,
	 * possibly still showing a recycled row's old values.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		try {
			
			ViewHolder holder;
	        
			// reuse views
	        if (convertView == null) {
	        	
	        	mListView = (ListView)parent;
	            // menu template
	            convertView = inflater.inflate(R.layout.main_activity_row_item, parent, false);
	            
	            // configure view holder
	            holder = new ViewHolder();
	            holder.RowBalance1              = (TextView)convertView.findViewById(R.id.RowBalance1);
	            holder.RowBalanceIncome         = (TextView)convertView.findViewById(R.id.RowBalanceIncome);
	            holder.RowBalanceExpense        = (TextView)convertView.findViewById(R.id.RowBalanceExpense);
	            holder.RowBalanceChangesLayout  = (LinearLayout)convertView.findViewById(R.id.RowBalanceChangesLayout);
	            holder.CustomProfileNameTextView= (TextView)convertView.findViewById(R.id.RowCustomProfileName);
	            holder.RowUserName              = (TextView)convertView.findViewById(R.id.RowUserName);
	            holder.Profile                  = (TextView)convertView.findViewById(R.id.RowProfile);
	            holder.UpdateTime               = (TextView)convertView.findViewById(R.id.RowLastUpdate);
	            holder.RowUpdateStatus          = (ImageView)convertView.findViewById(R.id.RowUpdateStatus);
	            holder.LogoImageView            = (ImageView)convertView.findViewById(R.id.RowIcon);
	            convertView.setTag(holder);
	        } else {
	
	        	holder = (ViewHolder)convertView.getTag();
	        }
	        
			// The label must contain " id:"; without it lastIndexOf returns -1 and substring throws,
			// leaving the row unbound.
			String Label = values.get(position).toString();
			deprecated_Provider prov = MainActivityAccountsListFragment.ProvidersMap.get(Label);	
			String profilename = prov.getName();			
			SharedPreferences prefs = prov.getSharedPreferences();
			
			// Example: label "My card id:5" gives endofID 7 and text "My card".
			int endofID = Label.lastIndexOf(" id:");
			String text = Label.substring(0, endofID);
			holder.CustomProfileNameTextView.setText(text);
			
			// Profile text is struck through unless prov.name contains "ab-"; otherwise it copies
			// the name view's plain paint flags.
			if (prov.name.contains("ab-")) {
				
				holder.Profile.setPaintFlags(holder.CustomProfileNameTextView.getPaintFlags());
				
			} else {
				
				holder.Profile.setPaintFlags(holder.CustomProfileNameTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			
			holder.CustomProfileNameTextView.setTag(prov);
			
			// AnyBalance plugin provider
			AnyBalanceProvider abprov = null;
			deprecated_JSProvidersAPI provAPI = null;
			if (profilename.contains("ab-")) {
	
				abprov = (AnyBalanceProvider)providers.get(profilename);
		        if (abprov == null) {
		        	
		        	abprov = new AnyBalanceProvider(profilename, 0);
		        	providers.put(profilename, abprov);
		        }

		        // take the first counter that is set and not automatic
		        String cou = "";
		        // Reads counter0 to counter9 and stops at the first non-empty value without
		        // "--auto--"; if none qualifies, cou keeps counter9's value, possibly "".
		        for (int i = 0; i < 10; i++) {
		
		        	cou = prefs.getString("counter" + i, "");
		        	if (!cou.equals("") && !cou.contains("--auto--")) {
		
		        		break;
		        	}
		        }

		        AnyBalanceProvider.CounterInfo current = abprov.getCounterInfo(cou);
		        // When no counter info is found, the balance is blanked and the day-change row
		        // hidden.
		        if (current != null) {

		        	// Arrange information text
		        	String current_value = new AccountsTools().getCounterValue(prefs, current, true);
		        	holder.RowBalance1.setText(current_value);
		
		        	// calculate day changes for some counter types
		        	if (current.type == AnyBalanceProvider.CounterInfo.Type.NUMERIC) {
		
		        		holder.RowBalanceChangesLayout.setVisibility(View.VISIBLE);
		        		holder.RowBalanceIncome.setText(AnyBalanceProvider.CounterInfo.validate(prefs, current, String.valueOf(prefs.getFloat(current.key+PreferencesKeys.PREFS_BALANCE_DAY_INCOME, 0)), true, true));
		        		holder.RowBalanceExpense.setText(AnyBalanceProvider.CounterInfo.validate(prefs, current, String.valueOf(prefs.getFloat(current.key+PreferencesKeys.PREFS_BALANCE_DAY_EXPENSE, 0)), true, true));
		        	}
		        	else {
		
		        		holder.RowBalanceChangesLayout.setVisibility(View.GONE);
		        	}
		        }
		        else {
		
		        	holder.RowBalance1.setText("");
		        	holder.RowBalanceChangesLayout.setVisibility(View.GONE);
		        }

		        // display tariff
		        String tariff = prefs.getString(PreferencesKeys.PREFS_COUNTER_PREFIX+"__tariff", null);
		        // TextUtils.equals with null is true only for a null value, so an empty stored
		        // tariff still shows an empty visible line.
		        if (!TextUtils.equals(tariff, null)) {
		
		        	holder.RowUserName.setVisibility(View.VISIBLE);
		        	holder.RowUserName.setText(tariff);
			    }
		        else {
		        	holder.RowUserName.setVisibility(View.GONE);
		        }
			}
			else {

				provAPI = (deprecated_JSProvidersAPI)providers.get(profilename);
		        if (provAPI == null) {
		        	
		        	provAPI = new deprecated_JSProvidersAPI(mContext, profilename);
		        	providers.put(profilename, provAPI);
		        }
		        
				// retrieve provider values
				String[] values = provAPI.getProviderBalances(profilename);
				if (values != null) {

					holder.RowBalance1.setText(prefs.getString(values[0] + PreferencesKeys.PREFS_BALANCE, "0.00"));
					
					// The inner try keeps a formatting failure from skipping the time, status and
					// icon steps below; Locale.US keeps a dot separator, so 12.5 shows as "12.50".
					try {
						
						holder.RowBalanceChangesLayout.setVisibility(View.VISIBLE);
						holder.RowBalanceIncome.setText(String.format(Locale.US, "%.02f", prefs.getFloat(values[0]+PreferencesKeys.PREFS_BALANCE_DAY_INCOME, 0)));
						holder.RowBalanceExpense.setText(String.format(Locale.US, "%.02f", prefs.getFloat(values[0]+PreferencesKeys.PREFS_BALANCE_DAY_EXPENSE, 0)));
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
				else {

					holder.RowBalance1.setText("");
					holder.RowBalanceChangesLayout.setVisibility(View.GONE);
				}
				
				// display user name
		        String user = prefs.getString(PreferencesKeys.PREFS_USER_NAME, null);
		        if (!TextUtils.equals(user, null)) {
		
		        	holder.RowUserName.setVisibility(View.VISIBLE);
		        	holder.RowUserName.setText(user);
			    }
		        else {
		        	holder.RowUserName.setVisibility(View.GONE);
		        }
			}

			String Text = "0:00";
			String date = prefs.getString(PreferencesKeys.PREFS_DATE, "");
			// The stored date is day.month.year separated by dots; an empty string splits into one
			// element, leaving "0:00" in white.
			String[] arr = date.split("\\.");
			if (arr != null && arr.length > 1) {

				int day   = Integer.parseInt(arr[0]);
				int month = Integer.parseInt(arr[1]);
				int year  = Integer.parseInt(arr[2]);

				Time updateDate = new Time();
				// Time months are zero-based, hence month-1; the day's time fields default to
				// midnight.
				updateDate.set(day, month-1, year);
				
				Time currentDate = new Time();
				currentDate.setToNow();
				
				// reset time to 00:00:00
				currentDate.second = 0;
				currentDate.minute = 0;
				currentDate.hour = 0;
				
				int ret = Time.compare(updateDate, currentDate);
				if (ret >= 0) {

					Text = prefs.getString(PreferencesKeys.PREFS_TIME, "0:00");
					holder.UpdateTime.setTextColor(Color.WHITE);
					
				} else{

					Text = String.format("%02d/%02d", day, month);
					holder.UpdateTime.setTextColor(Color.YELLOW);
				}

			} else {
				
				holder.UpdateTime.setTextColor(Color.WHITE);
			}
			
			holder.UpdateTime.setText(Text);
			
			// get current updating status
			int state = prefs.getInt(PreferencesKeys.PREFS_STATUS_ICON, PreferencesKeys.UPDATE_STATUS_ERROR);
			if (state == PreferencesKeys.UPDATE_STATUS_ERROR) {

				holder.RowUpdateStatus.setImageDrawable(UpdateError);
				
			} else if (state == PreferencesKeys.UPDATE_STATUS_OK) {
	
				holder.RowUpdateStatus.setImageDrawable(UpdateOK);
				
			} else if (state == PreferencesKeys.UPDATE_STATUS_UPDATING) {
	
				holder.RowUpdateStatus.setImageDrawable(UpdateUpdating);
				
			} else if (state == PreferencesKeys.UPDATE_STATUS_QUEUE) {
				
				holder.RowUpdateStatus.setImageDrawable(UpdateQueue);
			}
			
			// set last error if was
			if (state == PreferencesKeys.UPDATE_STATUS_ERROR) {
				
				// On error, the stored debug text replaces the provider name in red, falling back
				// to the friendly name when no text is stored.
				holder.Profile.setText(prefs.getString(PreferencesKeys.PREFS_UPDATE_DEBUGINFO, prov.getFriendlyName()));
				holder.Profile.setTextColor(Color.RED);
			}
			else {

				holder.Profile.setTextColor(Color.WHITE);
				
				// set provider name
				holder.Profile.setText(prov.getFriendlyName());
			}
			
	        // Icons are built once per label; AnyBalance icons come from the provider's icon file
	        // scaled through scaleBitmap with 50, or from the app icon when the path is empty.
	        Drawable d = images.get(Label);
	        if (d == null) {
	        	
				if (profilename.contains("ab-")) {

					String path = abprov.getIconPath(false);
					Bitmap bitmap = TextUtils.isEmpty(path) ? 
									((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.icon)).getBitmap() : new AccountsTools().scaleBitmap(mContext, new File(abprov.getIconPath(false)), 50, false);
					d = new BitmapDrawable(mContext.getResources(), bitmap);
				}
				else {
					
					d = provAPI.getProviderIcon(profilename);
				}
				
	        	images.put(Label, d);
	        }
	        
	        holder.LogoImageView.setImageDrawable(d);
	        // set view getter
	        holder.LogoImageView.setTag(prov);
	        // set click listeners
	        holder.LogoImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						// A 20 ms vibration acknowledges the tap before the refresh starts.
						vibrator.vibrate(20);
					   
					    // get provider
						deprecated_Provider prov = (deprecated_Provider)v.getTag();
					    // update
					    new AccountRefreshTask(mContext, 0, prov.getPreferencesIntName(), false);
					    
					} catch (Exception e) {
						
					   e.printStackTrace();
					}
				}
			});
		}
	    catch(Exception e) {
	    	
	    	e.printStackTrace();
	    }
	    
	    return convertView;
	}

	/**
	 * Walks the provider's counter order, looking only at the first ten positions. A non-empty
	 * counterN other than "--auto--" replaces that position's counter with the named one, while
	 * "--auto--" keeps the positional one. The method returns the first counter whose formatted
	 * value contains "???", or null when none does.
	 */
	AnyBalanceProvider.CounterInfo getCurrentCounter(SharedPreferences prefs, AnyBalanceProvider abprov) {
		
		List<AnyBalanceProvider.CounterInfo> ci = abprov.getCountersOrder();
		AnyBalanceProvider.CounterInfo current = null;
		// use menu visible preferences instead of key stored in counters priority map
		for (int j = 0; j < ci.size(); j++) {
			
			// init active
			AnyBalanceProvider.CounterInfo Currinfo = ci.get(j);
			if (j < 10) {
	
				String cou = prefs.getString("counter" + j, "");
				if (!cou.equals("")) {
	
					if (!cou.equals("--auto--")) {
						
						Currinfo = abprov.getCounterInfo(cou);
					}
					 
					String current_val = new AccountsTools().getCounterValue(prefs, Currinfo, true);
					if (current_val != null && current_val.contains("???")) {
					
						current = Currinfo;
						break;
					}
				}
			}
		}		
		
		return current;
	}
	
	/**
	 * Clearing both caches makes the next getView rebuild provider objects and icons before the
	 * latest adapter redraws; any failure, including no adapter yet, is printed and ignored.
	 */
	public static void UpdateView() {
		
		try {

			if (images != null) {
				
				images.clear();
			}
			
			if (providers != null) {
				
				providers.clear();
			}
			
			adapter.notifyDataSetChanged();
			
		} catch (Exception e) {

			e.printStackTrace();
		}
	}	
}
