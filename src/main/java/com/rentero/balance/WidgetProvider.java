/*
 * Draws the app's home-screen balance widgets from two SharedPreferences files per widget: a
 * "widget_<id>" file holding that widget's layout choices and a file named by its profile id
 * holding the fetched balances. updateAppWidget builds a fresh RemoteViews for each widget id. It
 * fills up to three text rows, the update time, the status icon, the logo and the background, and
 * wires the click targets before pushing the views to AppWidgetManager. The row filling depends on
 * the profile name: names containing "ab-" read labelled counter strings, and the rest read fixed
 * balance keys. onUpdate and onReceive start UpdateService, and an update-button broadcast leads
 * to an AccountRefreshTask.
 */
package com.rentero.balance;

import static com.rentero.balance.PreferencesKeys.*;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;

import com.bugsense.trace.BugSenseHandler;
import com.rentero.balance.anybalance.AnyBalanceProvider;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WidgetProvider extends AppWidgetProvider
{

	/**
	 * Fills one row for a non-"ab-" profile from the widget's stored "AdapterPos<row>" and
	 * "AdapterBalanceName<row>". Position 1 shows the raw balance string with limit colouring, and
	 * positions 2 to 8 show a stored float change, expense or income with sign colouring. A
	 * position of 0 hides the row.
	 */
	static void SetTextView2(Context context, RemoteViews remoteViews, int appWidgetId, int RowNum, int ResID)
	{
		SharedPreferences widget_pf = context.getSharedPreferences("widget_" + appWidgetId, Context.MODE_PRIVATE);
		int ProfileID = widget_pf.getInt(PREFS_PROFILE_ID_IN_WIDGET, 0);
		SharedPreferences pf = context.getSharedPreferences(String.valueOf(ProfileID), Context.MODE_PRIVATE);
		// Position 0 is the "not chosen" value, and it is also the default for a row that was
		// never configured.
		int AdapterPos = widget_pf.getInt("AdapterPos" + RowNum, 0);
		String AdapterBalanceName = widget_pf.getString("AdapterBalanceName" + RowNum, "");
		int ValuesCount = 8;
		
		if ( AdapterPos != 0 )
		{
			// Positions repeat for every balance; reduce to the value type index
			while ( AdapterPos > ValuesCount )
			{
				// Positions run 1 to 8 for each balance, so position 11 reduces to 3 and shows the
				// day expense. A multiple of 8 such as 16 stops at 8 because the loop only runs
				// while the value is above 8.
				AdapterPos -= ValuesCount;
			}

			if ( AdapterPos == 1 )
			{
				remoteViews.setViewVisibility(ResID, View.VISIBLE);
				String CurrentBalanceString = pf.getString(AdapterBalanceName + PREFS_BALANCE, "0.00");
				// A stored string that is not numeric makes Float.valueOf throw. The exception
				// reaches the catch in updateAppWidget, so the remaining rows, text sizes and
				// gravity are skipped for that widget.
				float CurrentBalance = Float.valueOf(CurrentBalanceString);
				remoteViews.setTextViewText(ResID, CurrentBalanceString );
				if ( widget_pf.getBoolean(PREFS_COLOR_BALANCE_LIMITS, false) )
				{
					int FirstLimit = widget_pf.getInt(PREFS_BALANCE_FIRSTLIMIT, 60);
					int FirstLimitColor = widget_pf.getInt(PREFS_BALANCE_FIRSTLIMIT_COLOR, Color.YELLOW);
					int SecondLimit = widget_pf.getInt(PREFS_BALANCE_SECONDLIMIT, 30);
					int SecondLimitColor = widget_pf.getInt(PREFS_BALANCE_SECONDLIMIT_COLOR, Color.RED);
					// With the defaults of 60 and 30, a balance of 45 or exactly 30 gets the first
					// colour, 20 gets the second and 70 stays white. The first test runs first, so
					// a value equal to both limits takes the first colour.
					if ( (CurrentBalance <= FirstLimit) && (CurrentBalance >= SecondLimit) )
					{
						remoteViews.setTextColor(ResID, FirstLimitColor);
					}
					else if ( CurrentBalance <= SecondLimit )
					{
						remoteViews.setTextColor(ResID, SecondLimitColor);
					}
					else
					{
						remoteViews.setTextColor(ResID, Color.WHITE);
					}
				}
				else
				{
					remoteViews.setTextColor(ResID, Color.WHITE);
				}
			}
			else
			{
				remoteViews.setViewVisibility(ResID, View.VISIBLE);
				float ChangesField = 0f;
				if ( AdapterPos == 2 )
				{
					ChangesField = pf.getFloat(AdapterBalanceName + PREFS_BALANCE_CURRENT_CHANGE, 0f);
				}
				else if ( AdapterPos == 3 )
				{
					ChangesField = pf.getFloat(AdapterBalanceName + PREFS_BALANCE_DAY_EXPENSE, 0f);
				}
				else if ( AdapterPos == 4 )
				{
					ChangesField = pf.getFloat(AdapterBalanceName + PREFS_BALANCE_DAY_INCOME, 0f);
				}
				else if ( AdapterPos == 5 )
				{
					ChangesField = pf.getFloat(AdapterBalanceName + PREFS_BALANCE_MONTH_EXPENSE, 0f);
				}
				else if ( AdapterPos == 6 )
				{
					ChangesField = pf.getFloat(AdapterBalanceName + PREFS_BALANCE_MONTH_INCOME, 0f);
				}
				else if ( AdapterPos == 7 )
				{
					ChangesField = pf.getFloat(AdapterBalanceName + PREFS_BALANCE_ALL_EXPENSE, 0f);
				}
				else if ( AdapterPos == 8 )
				{
					ChangesField = pf.getFloat(AdapterBalanceName + PREFS_BALANCE_ALL_INCOME, 0f);
				}
				// Locale.US keeps a dot as the decimal separator whatever the device locale is.
				// For example, -12.5 becomes "-12.50".
				remoteViews.setTextViewText(ResID, String.format(Locale.US, "%.02f",ChangesField ));
				// Zero counts as non-negative and gets the plus colour.
				if ( ChangesField < 0f )
				{
					remoteViews.setTextColor(ResID, widget_pf.getInt(PREFS_BALANCE_MINUS_COLOR, Color.RED));
				}
				else
				{
					remoteViews.setTextColor(ResID, widget_pf.getInt(PREFS_BALANCE_PLUS_COLOR, Color.GREEN));
				}
			}
		}
		else
		{
			remoteViews.setViewVisibility(ResID, View.GONE);
		}
	}

	/**
	 * Fills one row for an "ab-" profile by taking the entry at the row's stored position from the
	 * same counters adapter the configuration screen builds. It shows the text after the label and
	 * colours it only when a number can be parsed from that text.
	 */
	static void SetAnyBalanceTextView(Context context, RemoteViews remoteViews, int appWidgetId, int RowNum, int ResID, SharedPreferences widget_pf, SharedPreferences acc_pf)
	{
		// White is set first, so the text stays white when no number is found or when the item is
		// null.
		remoteViews.setTextColor(ResID, Color.WHITE);
		
		int AdapterPos = widget_pf.getInt("AdapterPos" + RowNum, 0);
		if ( AdapterPos != 0 )
		{
			ArrayAdapter<String> arr = WidgetConfigureActivityAnyBalanceFragmentSettings.getCountersAdapter(context, acc_pf, widget_pf);
			remoteViews.setViewVisibility(ResID, android.view.View.VISIBLE);
	    	// A stored position beyond the current counter list falls back to the first entry
	    	// instead of failing.
	    	if ( AdapterPos >= arr.getCount() )
	    	{
	    		AdapterPos = 0;
	    	}

	    	String item = arr.getItem(AdapterPos);
			int start = item.indexOf(": ");
			// Adapter entries have the form "label: value", and only the value part is shown in
			// the widget.
			item = item.substring(start + 2);
			remoteViews.setTextViewText(ResID, item);
			// 77777 marks that no number could be parsed from the item
			float f = 77777f;
			try
			{
				// The pattern takes an optional minus sign, a digit, then digits and whitespace,
				// and up to two dot or comma groups. For "-1 234,56 units" it matches "-1 234,56",
				// which finalizeFloat turns into a string for Float.valueOf.
				Matcher m = Pattern.compile("(-?\\d[\\d\\s]*[.,]?\\d*[.,]?\\d*)").matcher(item);
				if ( m.find() )
				{
					AccountsTools at = new AccountsTools();
					f = Float.valueOf(at.finalizeFloat(m.group(1)));
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			if ( f != 77777f )
			{
		    	// The full entry is read again because item has already lost its label, and the
		    	// label decides which colouring rule applies.
		    	String current = arr.getItem(AdapterPos);
		    	if ( current != null )
		    	{
					// A label naming a change, expense or income figure gets sign colouring, while
					// any other counter is treated as a balance and uses the limit colouring.
					if ( current.contains(context.getString(R.string.config_activity_stats_balance_lastchange)) ||
		                     current.contains(context.getString(R.string.config_activity_stats_balance_day_expense)) ||
			                 current.contains(context.getString(R.string.config_activity_stats_balance_month_expense)) ||
			                 current.contains(context.getString(R.string.config_activity_stats_balance_all_expense)) ||
			                 current.contains(context.getString(R.string.config_activity_stats_balance_day_income)) ||
			                 current.contains(context.getString(R.string.config_activity_stats_balance_month_income)) ||
			                 current.contains(context.getString(R.string.config_activity_stats_balance_all_income)) )
					{
						if ( f < 0f )
						{
							remoteViews.setTextColor(ResID, widget_pf.getInt(PREFS_BALANCE_MINUS_COLOR, Color.RED));
						}
						else
						{
							remoteViews.setTextColor(ResID, widget_pf.getInt(PREFS_BALANCE_PLUS_COLOR, Color.GREEN));
						}
					}
		            else
		            {
			    		if ( widget_pf.getBoolean(PREFS_COLOR_BALANCE_LIMITS, false) )
			    		{
							int FirstLimit = widget_pf.getInt(PREFS_BALANCE_FIRSTLIMIT, 60);
							int FirstLimitColor = widget_pf.getInt(PREFS_BALANCE_FIRSTLIMIT_COLOR, Color.YELLOW);
							int SecondLimit = widget_pf.getInt(PREFS_BALANCE_SECONDLIMIT, 30);
							int SecondLimitColor = widget_pf.getInt(PREFS_BALANCE_SECONDLIMIT_COLOR, Color.RED);
							if ( (f <= FirstLimit) && (f >= SecondLimit) )
			    			{
			    				remoteViews.setTextColor(ResID, FirstLimitColor);
			    			}
			    			else if ( f <= SecondLimit )
			    			{
			    				remoteViews.setTextColor(ResID, SecondLimitColor);
			    			}
			    			else
			    			{
			    				remoteViews.setTextColor(ResID, Color.WHITE);
			    			}
			    		}
			    		else
			    		{
		            		remoteViews.setTextColor(ResID, Color.WHITE);
			    		}
		            }
		    	}
			}    	
		}
		else
		{
			remoteViews.setViewVisibility(ResID, View.GONE);
		}
	}

	/**
	 * Switches the five main content views together. updateAppWidget hides them when the widget
	 * has no profile and shows them again when it has one.
	 */
	static void setViewsVisibility(RemoteViews remoteViews, int visibility)
	{
		remoteViews.setViewVisibility(R.id.Profile, visibility);
		remoteViews.setViewVisibility(R.id.Logo, visibility);
		remoteViews.setViewVisibility(R.id.StatusIcon, visibility);
		remoteViews.setViewVisibility(R.id.BalancesLinLayout, visibility);
		remoteViews.setViewVisibility(R.id.UpdateTime, visibility);
	}
	
	/**
	 * Redraws every given widget id independently. Any exception outside the inner try blocks is
	 * sent to BugSenseHandler and stops the loop, so later ids in the array are not redrawn in
	 * that call.
	 */
	public static void updateAppWidget(Context context, int[] appWidgetIds)
	{
		try
		{
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        final int N = appWidgetIds.length;
	        for (int i=0; i<N; i++)
	        {
	            int appWidgetId = appWidgetIds[i];
	            // A new RemoteViews is inflated for each widget, so every visible property has to
	            // be set explicitly each time. Nothing carries over from an earlier push.
	            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_one);
	    		SharedPreferences widget_pf = context.getSharedPreferences("widget_" + appWidgetId, Context.MODE_PRIVATE);
	    		int ProfileID = widget_pf.getInt(PREFS_PROFILE_ID_IN_WIDGET, 0);
	    		SharedPreferences pf = context.getSharedPreferences(String.valueOf(ProfileID), Context.MODE_PRIVATE);
	    		// A missing profile name sends the widget down the error branch below, which shows
	    		// a message and a link to the widget configuration.
	    		String profile = pf.getString(PREFS_PROFILE, null);
	            if ( profile != null )
	            {
					try 
		    		{
						// This undoes the GONE set when the widget had no profile.
						setViewsVisibility(remoteViews, View.VISIBLE);
		    			// A custom profile name, when one is stored, replaces the profile name in
		    			// the header.
		    			remoteViews.setTextViewText(R.id.Profile, pf.getString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, profile));
		    			if (profile.contains("ab-"))
		    			{
		    				SetAnyBalanceTextView(context, remoteViews, appWidgetId, 1, R.id.Balance, widget_pf, pf);
			    			SetAnyBalanceTextView(context, remoteViews, appWidgetId, 2, R.id.CurrentChange, widget_pf, pf);
			    			SetAnyBalanceTextView(context, remoteViews, appWidgetId, 3, R.id.AddonBalance, widget_pf, pf);
		    			}
		    			else
		    			{
			    			deprecated_JSProvidersAPI provAPI = new deprecated_JSProvidersAPI(context, profile);
			    			// "NeedToSetUp" defaults to true, so the first draw seeds row 1 with
			    			// position 1 (balance) and row 2 with position 3 (day expense) for the
			    			// provider's first balance name. Row 3 stays at 0 and is hidden.
			    			if ( widget_pf.getBoolean("NeedToSetUp", true) && provAPI != null )
			    			{
			    				Editor ed = widget_pf.edit();
			    				ed.putInt("AdapterPos1", 1);
			    				ed.putInt("AdapterPos2", 3);
			    				final String[] Balances = provAPI.getProviderBalances(profile);
			    				if ( Balances != null )
			    				{
			    					ed.putString("AdapterBalanceName1", Balances[0]);
			    				}
			    				ed.putBoolean("NeedToSetUp", false);
			    				// The seeded values are written before the SetTextView2 calls
			    				// below reopen the same preferences file and read them.
			    				ed.commit();
			    			}
			    			SetTextView2(context, remoteViews, appWidgetId, 1, R.id.Balance);
					    	SetTextView2(context, remoteViews, appWidgetId, 2, R.id.CurrentChange);
					    	SetTextView2(context, remoteViews, appWidgetId, 3, R.id.AddonBalance);
		    			}				    	
				    	// Font sizes are stored as ints and passed to setTextSize as floats. The
				    	// defaults are 15, 12 and 11 for the three rows.
				    	remoteViews.setFloat(R.id.Balance, "setTextSize", widget_pf.getInt(PREFS_BALANCE_TEXT_SIZE, 15));
				    	remoteViews.setFloat(R.id.CurrentChange, "setTextSize", widget_pf.getInt(PREFS_CHANGES_TEXT_SIZE, 12));
				    	remoteViews.setFloat(R.id.AddonBalance, "setTextSize", widget_pf.getInt(PREFS_ADDONBALANCE_TEXT_SIZE, 11));
			    		
				    	// Alignment value 0 gives left and 1 gives centre, and any other value
				    	// gives right, including the default of 2.
				    	int gravity = widget_pf.getInt(PreferencesKeys.TextAlign, 2);
				    	if ( gravity == 0 )
				    	{
				    		remoteViews.setInt(R.id.BalancesLinLayout, "setGravity", Gravity.LEFT);
				    	}
				    	else if ( gravity == 1 )
				    	{
				    		remoteViews.setInt(R.id.BalancesLinLayout, "setGravity", Gravity.CENTER_HORIZONTAL);
				    	}
				    	else
				    	{
				    		remoteViews.setInt(R.id.BalancesLinLayout, "setGravity", Gravity.RIGHT);
				    	}

		    		}
		    		catch (Exception e)
		    		{
		    			BugSenseHandler.sendException(e);
		    		}

					// "0:00" stays as the text when no date is stored, because an empty string
					// splits into a single element and the date block is skipped.
					String Text = "0:00";
					String date = pf.getString(PreferencesKeys.PREFS_DATE, "");
					// The stored date is expected as day.month.year separated by dots.
					String[] arr = date.split("\\.");
					if ( arr != null && arr.length > 1 )
					{
						int day = Integer.parseInt(arr[0]);
						int month = Integer.parseInt(arr[1]);
						int year = Integer.parseInt(arr[2]);
						
						Time updateDate = new Time();
						// Time months are zero-based, so the stored one-based month is reduced by
						// one.
						updateDate.set(day, month - 1, year);
						Time currentDate = new Time();
						currentDate.setToNow();
						// Setting the current time to midnight makes any update made earlier today
						// compare as not earlier. The stored time then shows in white, while an
						// older date shows as a two-digit day and month in yellow.
						currentDate.second = 0;
						currentDate.minute = 0;
						currentDate.hour = 0;
						int ret = Time.compare(updateDate, currentDate);
						if ( ret >= 0 )
						{
							Text = pf.getString(PreferencesKeys.PREFS_TIME, "0:00");
							remoteViews.setTextColor(R.id.UpdateTime, Color.WHITE);
						}
						else
						{
							Text = String.format("%02d/%02d", day, month);
							remoteViews.setTextColor(R.id.UpdateTime, Color.YELLOW);
						}
					}
		    		remoteViews.setTextViewText(R.id.UpdateTime, Text);

		    		// A missing status reads as an error, and a value matching none of the four
		    		// constants leaves the layout's default icon.
		    		int state = pf.getInt(PreferencesKeys.PREFS_STATUS_ICON, PreferencesKeys.UPDATE_STATUS_ERROR);
		    		if ( state == PreferencesKeys.UPDATE_STATUS_ERROR )
		    		{
		    			remoteViews.setImageViewResource(R.id.StatusIcon, R.drawable.widget_error);
		    		}
		    		else if (state == PreferencesKeys.UPDATE_STATUS_OK)
		    		{
		    			remoteViews.setImageViewResource(R.id.StatusIcon, R.drawable.widget_ok);
		    		}
		    		else if (state == PreferencesKeys.UPDATE_STATUS_UPDATING)
		    		{
		    			remoteViews.setImageViewResource(R.id.StatusIcon, R.drawable.widget_updating);
		    		}
		    		else if (state == PreferencesKeys.UPDATE_STATUS_QUEUE)
		    		{
		    			remoteViews.setImageViewResource(R.id.StatusIcon, R.drawable.widget_queue);
		    		}
					
					Bitmap bitmap = null;
					try
					{
						// "ab-" profiles use their provider's icon path, scaled to 50, with the
						// app icon when the path is empty. Other profiles load icon.png from the
						// provider directory, scaled to 35. A null bitmap falls back to the app
						// icon, and an exception leaves the layout's default logo.
						if (profile.contains("ab-"))
		    			{
			    			AnyBalanceProvider pr = new AnyBalanceProvider(profile, 0);
			    			if ( pr != null )
			    			{
			    				if ( TextUtils.isEmpty(pr.getIconPath(false)) )
			    				{
			    					bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.icon)).getBitmap();
			    				}
			    				else
			    				{
			    					AccountsTools at = new AccountsTools();
			    					bitmap = at.scaleBitmap(context, new File(pr.getIconPath(false)), 50, false);
			    				}
			    			}
		    			}
		    			else
		    			{
							deprecated_JSProvidersAPI provAPI = new deprecated_JSProvidersAPI(context, profile);
			    			if ( provAPI != null )
			    			{
			    				AccountsTools at = new AccountsTools();
			    				bitmap = at.scaleBitmap(context, new File(provAPI.getFullProviderPath(profile) + "/icon.png"), 35, true);
			    			}
		    			}
						
						if ( bitmap == null )
		    			{
		    				remoteViews.setImageViewResource(R.id.Logo, R.drawable.icon);
		    			}
		    			else
		    			{
		    				remoteViews.setImageViewBitmap(R.id.Logo, bitmap);
		    			}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					// The button background is changed only on API levels above 7. On level 7 and
					// below the layout's own background stays.
					if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )//SDK>7
					{
						int BG = widget_pf.getInt(PreferencesKeys.PREFS_WIDGET_BG, 0);
						if ( BG == PreferencesKeys.WIDGET_BG_TRANSPARENT)
						{
							remoteViews.setInt(R.id.UpdateImageButton, "setBackgroundResource", R.drawable.bg_transparent);
						}
						else if ( BG == PreferencesKeys.WIDGET_BG_WHITE )
						{
							remoteViews.setInt(R.id.UpdateImageButton, "setBackgroundResource", R.drawable.bg_white);
						}
						else if ( BG == PreferencesKeys.WIDGET_BG_BLACK )
						{
							remoteViews.setInt(R.id.UpdateImageButton, "setBackgroundResource", R.drawable.bg_black);
						}
						else
						{
							remoteViews.setInt(R.id.UpdateImageButton, "setBackgroundResource", R.drawable.bg);
						}
					}
	        	}
	        	else
	        	{
	        		// Unconfigured widgets hide their content, show an error text, and make the
	        		// update button open the widget configuration instead of sending a refresh.
	        		setViewsVisibility(remoteViews, View.GONE);
	    	    	remoteViews.setViewVisibility(R.id.ErrorTextView, View.VISIBLE);
	    	    	remoteViews.setTextViewText(R.id.ErrorTextView, context.getString(R.string.error_widget_inflate));

	    			Intent WConfigIntent = new Intent(context, WidgetConfigureActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
	    					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    			PendingIntent pendingIntent2 = PendingIntent.getActivity(context, appWidgetId, WConfigIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    			remoteViews.setOnClickPendingIntent(R.id.UpdateImageButton, pendingIntent2);

			        // Tell the AppWidgetManager to perform an update on the current app widget
			        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	        		// Skips the normal click wiring below, which needs a profile.
	        		continue;
	        	}

		        // The update button broadcasts ACTION_UPDATE back to this provider with both ids,
		        // and onReceive handles it. The request code is the widget id, so each widget
		        // keeps its own PendingIntent; with FLAG_UPDATE_CURRENT, a shared code would
		        // overwrite the extras of another widget.
		        Intent UpdateIntent = new Intent(context, WidgetProvider.class).setAction(ACTION_UPDATE)
						.putExtra(INTENT_PROFILE_ID, ProfileID)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, UpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.UpdateImageButton, actionPendingIntent);
		
				Intent ConfigIntent = new Intent(context, AccountConfigureActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
						.putExtra(INTENT_PROFILE_ID, ProfileID);
				// The request code here is the profile id, so widgets showing the same profile
				// share one logo PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, ProfileID, ConfigIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.Logo, pendingIntent);
		
    			Intent WConfigIntent = new Intent(context, WidgetConfigureActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    			PendingIntent pendingIntent2 = PendingIntent.getActivity(context, appWidgetId, WConfigIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    			remoteViews.setOnClickPendingIntent(R.id.Profile, pendingIntent2);
		        
    			// INVISIBLE hides the error text but keeps its space in the layout.
    			remoteViews.setViewVisibility(R.id.ErrorTextView, View.INVISIBLE);
    			
		        // Tell the AppWidgetManager to perform an update on the current app widget
		        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	        }
		}
		catch (Exception e)
		{
			BugSenseHandler.sendException(e);
		}
	}
	
	/**
	 * Removes each deleted widget's settings by deleting its "widget_<id>.xml" file directly. The
	 * path is joined by plain concatenation, so the directory string must end with a separator.
	 * File.delete returns false instead of throwing when the file is absent.
	 */
	@Override
    public void onDeleted(Context context, int[] appWidgetIds)
	{
		try
		{
			final int N = appWidgetIds.length;
	        for (int i=0; i<N; i++)
	        {
	            int appWidgetId = appWidgetIds[i];
				String pathToPreferences = UpdateService.getSharedPreferencesDir(context);
				File del = new File(pathToPreferences + "widget_" + appWidgetId + ".xml");
				del.delete();
			}
		}
		catch(Exception e)
		{
			BugSenseHandler.sendException(e);
		}
	}
	
	/**
	 * Starts UpdateService, fills its static context and AppWidgetManager fields if they are still
	 * unset, and then redraws the given widgets right away from the stored data.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
		try
		{
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			Intent serv = new Intent(context, UpdateService.class);
			context.startService(serv);
			if ( UpdateService.context == null )
			{
				UpdateService.context = context;
			}
			if ( UpdateService.appWidgetManager == null )
			{
				UpdateService.appWidgetManager = appWidgetManager;
			}
			updateAppWidget(context, appWidgetIds);
		}
		catch(Exception e)
		{
			BugSenseHandler.sendException(e);
		}
	}
	
	/**
	 * super.onReceive dispatches the standard widget broadcasts to onUpdate and onDeleted. Every
	 * broadcast also starts UpdateService.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			super.onReceive(context, intent);
	        if(context!=null)
	        {
	            Intent serv = new Intent(context, UpdateService.class);
	            context.startService(serv);
	        }
	        String action = intent.getAction();
	        if ( UpdateService.appWidgetManager == null )
			{
	        	UpdateService.appWidgetManager = AppWidgetManager.getInstance(context);
			}
	        // The match uses contains, so any action string that includes ACTION_UPDATE is handled
	        // here.
	        if ( action.contains(ACTION_UPDATE) )
	        {
	        	int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	        	int ProfileID = intent.getIntExtra(INTENT_PROFILE_ID, 0);
	    		// A refresh starts only when both ids are non-zero, because 0 is the default that
	    		// getIntExtra returns when an extra is missing.
	    		if ( ProfileID != 0 )
	    		{
	    			if ( appWidgetId != 0 )
	    			{
	    				new AccountRefreshTask(context, 0, ProfileID, false);
	    			}
	    		}
	        }
		}
		catch(Exception e)
		{
			BugSenseHandler.sendException(e);
		}
	}
}
