/*
 * Lets the user set up one balance account, named by an id in the launching intent, on a two-page
 * tabbed screen backed by a preferences file kept for that account alone. onCreate reads the id
 * and opens that preferences file. It then picks the active provider profile and the starting
 * page. Profiles whose name contains "ab-" go through AnyBalanceProvider and all others through
 * deprecated_JSProvidersAPI. State lives in static fields shared by all methods and is reset in
 * onDestroy. Back, the up item and the save item lead to saveAccount, which commits the
 * preferences, refreshes the account list and widgets, and closes the screen.
 */
package com.rentero.balance;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.rentero.balance.anybalance.AnyBalanceProvider;
import com.rentero.balance.anybalance.Codec;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileInputStream;

public class AccountConfigureActivity extends SherlockFragmentActivity   {

	/**
	 * Account id read from the launch intent. It names the preferences file and the per-account
	 * files under providers_logs and ErrorLog. Because it is static, it holds the last account
	 * opened.
	 */
	public static int AccountID = 0;
	/**
	 * Filled by mail() so the report subject can carry the app's version name.
	 */
	PackageInfo info;

	/**This object will contain the active account profile.*/
	public static String ActiveProfile = null;
	/**
	 * Created in onCreate only on the non-"ab-" branch, and used by saveAccount and mail on that
	 * same branch.
	 */
	public static deprecated_JSProvidersAPI mJSProvidersAPI;

	  /**
	   * Pager adapter that takes each page title from CONTENT, which onCreate fills from a string
	   * array resource before it builds the adapter.
	   */
	  public class ProviderConfigureTitleFragmentAdapter extends AccountConfigureFragmentAdapter {
	        public ProviderConfigureTitleFragmentAdapter(FragmentManager fm) {
	            super(fm);
	        }

	        @Override
	        public CharSequence getPageTitle(int position) {
	            // The modulo wraps the position, so with two titles position 3 maps to index 1.
	            return CONTENT[position % CONTENT.length];
	        }
	    }

	    /**
	     * Preferences of the current account, opened in onCreate with the account id as the file
	     * name. It is static so that the static setProviderSelected can write through it.
	     */
	    static SharedPreferences pr;
	    /**
	     * One editor kept for the whole session. saveAccount collects its changes here and commits
	     * them once at the end.
	     */
	    static SharedPreferences.Editor  PrefsEditor;
	    static Activity mActivity;
	    Context mContext;
	    /**
	     * Cancelled in onDestroy when set.
	     */
	    AsyncTask<String, String, String> LoadDBTask = null;
	    public static ProviderConfigureTitleFragmentAdapter mAdapter;
	    static ViewPager mPager;
	    static PageIndicator mIndicator;

	    /**
	     * saveAccount reads loginE and passE on the non-"ab-" branch, and reads CustomE and
	     * DigitsE only when they are not null.
	     */
	    public static EditText passE = null;
	    public static EditText loginE = null;
	    public static EditText CustomE = null;
	    public static EditText DigitsE = null;
	    /**
	     * True while page 1, the settings page, is showing. The page listener set in onCreate
	     * keeps it up to date.
	     */
	    public static boolean SecondTabActive = false;
	    /**
	     * Set from the license check in onCreate. It hides the go-pro menu item and chooses which
	     * dialog GoPro shows.
	     */
	    public static boolean IsKeyExist = false;
	    /**
	     * Provider for "ab-" profiles. onCreate creates it only when it is null, and onDestroy
	     * clears it so the next account gets a fresh one.
	     */
	    public static AnyBalanceProvider current_provider;
	    /**
	     * Set by setProviderSelected. While true, back and the up item ask through onBackAction
	     * instead of closing at once.
	     */
	    public static boolean IsSettingsChanged = false;
	    public static Button SelectProfileButton;
	    
	    /**
	     * Reset to false on every onCreate.
	     */
	    public static boolean NeedToSetAlrm = false;
	    /**
	     * 
	     * @see android.app.Activity#onDestroy()
	     */
		public void  onDestroy(){
				super.onDestroy();
				
				// Clears the shared static state so the next account opened starts with no
				// profile, no provider and no pending changes. Any exception is only printed.
				try{
						if(LoadDBTask!=null)
							LoadDBTask.cancel(true);
						IsKeyExist  = false;
						IsSettingsChanged = false;
						ActiveProfile = null;
						current_provider=null;
				}catch(Exception e){
					e.printStackTrace();
				}
					
		  }
	    
	    @Override
	    public void onPause(){
	    	// Any exception from the superclass pause is printed instead of thrown.
	    	try{
	    	super.onPause();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    } 

	    @Override
	    public void onCreate(Bundle icicle) {
	    	
	        super.onCreate(icicle);
	        
	        
	        // Window features must be requested before setContentView, so they come first. On API
	        // 10 and lower the title bar is hidden.
	        if (android.os.Build.VERSION.SDK_INT <=Build.VERSION_CODES.GINGERBREAD_MR1 )
	        	requestWindowFeature(Window.FEATURE_NO_TITLE);
	       
	        // Adds the indeterminate progress spinner, which the end of onCreate hides again.
	        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
	        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        {
	        	 //tile the striped action bar background on older versions
	        	 Drawable bg = getResources().getDrawable(R.drawable.bg_striped);
	        	((BitmapDrawable) bg).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		          getSupportActionBar().setBackgroundDrawable(bg);
	        }
	        try {
	        	// Kept in statics so that static and callback code can reach the activity and
	        	// context.
	        	mActivity = this;
	        	mContext = getBaseContext();
	        	
	        	// Starts UpdateService on every create of this screen.
	        	Intent updaterIntent = new 	Intent(mContext, UpdateService.class);
	        	startService(updaterIntent);
	        	
	        	//We set the Result to CANCELED.
	            setResult(RESULT_CANCELED);
	             
	            setContentView(R.layout.title_page_indicator_simple_titles);
	          	// Keeps the soft keyboard hidden when the screen opens.
	          	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	          
	            // Find the account id from the intent. 
	            Intent intent = getIntent();
	            Bundle extras = intent.getExtras();
	            if (extras != null) {
	            	// A missing key falls back to INVALID_APPWIDGET_ID. So both "no extras" and
	            	// "no id" end in finish below.
	            	AccountID = extras.getInt(PreferencesKeys.INTENT_PROFILE_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	            } else AccountID = AppWidgetManager.INVALID_APPWIDGET_ID;
	            
	            // If they gave us an intent without the account id, just bail.
	            if (AccountID == AppWidgetManager.INVALID_APPWIDGET_ID) {
	                // finish() only schedules the close, and the else branch skips all the setup.
	                finish();
	            }else{
	            
	            	// One preferences file per account, named by the id's decimal text; account 7
	            	// uses the file "7".
	            	pr  = getSharedPreferences(String.valueOf(AccountID) , Context.MODE_PRIVATE);
	            	PrefsEditor = pr.edit();
	            	// Null when no provider is chosen yet. A null profile then takes the non-"ab-"
	            	// path below.
	            	ActiveProfile = pr.getString(PreferencesKeys.PREFS_PROFILE, null);
	            	
	            	//boolean to see if launching this activity from within the Providers list instead of launching it from the account list or the activity icon. 
		        	boolean startFromProvScreen = extras.getBoolean("INTENT_START_FROM_PROV_SCREEN", false);
	            	
	            	// This must run after pr is opened, because setProviderSelected writes through
	            	// it. It replaces ActiveProfile with the intent's name and marks the settings
	            	// as changed.
	            	if(startFromProvScreen)
	            		//the user selected a provider from within the Providers/Account screen, so we need to set the active profile here
	            		setProviderSelected(getIntent());
	            	
	            	 // Titles must be in place before the adapter is created, so getPageTitle can
	            	 // find them.
	            	 AccountConfigureFragmentAdapter.CONTENT = getResources().getStringArray(R.array.config_activity_pager_array);
	            	
	            		// Each create replaces the static adapter, pager and indicator with ones
	            		// bound to this instance.
	            		mAdapter = new ProviderConfigureTitleFragmentAdapter(getSupportFragmentManager());
	                
	            		 
	        	            mPager = (ViewPager)findViewById(R.id.pager);
	        	            mPager.setAdapter(mAdapter);
	        	            
	        	            mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
	        	            mIndicator.setViewPager(mPager);
	        	            
	        	            int LaunchFrom = extras.getInt(PreferencesKeys.INTENT_LAUNCH_FROM,-1);
	        	            // Any launch that comes neither from the main activity nor from the
	        	            // provider screen opens the password screen. Otherwise the action bar
	        	            // shows the up arrow.
	        	            if(LaunchFrom!=PreferencesKeys.LAUNCH_FROM_MAIN_ACTIVITY && !startFromProvScreen){
	        	            	//The user has landed in this activity any other way than from the Providers Activity or Main Activity.
	        	            	//so, we show the password screen.
		        	        	 UpdateService.startPasswordActivity(this);
	        	            }else{
	            	            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        	            }
	        	            
	                	NeedToSetAlrm = false;
	        	    	SecondTabActive = false;
	        	    	
	        	    	// The listener goes on the indicator, which is bound to the pager. It
	        	    	// tracks whether the settings page is showing.
	        	    	mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){


	        	    	    public void onPageScrollStateChanged(int state) {}

	        	    	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	        	    	    	
	        	    	    }

	        	    	    public void onPageSelected(int position) 
	        	    	    {
	        	    	    	if(position==1){
	        	    	    			SecondTabActive = true;
	        	    	    	}else{
	        	    	    		SecondTabActive = false;	        	    	    
	        	    	    	}
	        	    	    }

	        	    	}); 
	        	    	
	            	// this call is to check if we have a valid key/donated version:
	            	IsKeyExist = UpdateService.CheckLicenseKey(mContext);
	            	
	            	// Built from ActiveProfile even when that is null or not an "ab-" name. An
	            	// existing provider is reused as it is.
	            	if(current_provider==null)
	            		current_provider = new AnyBalanceProvider(ActiveProfile,0);
	            	
	            	// The "ab-" substring decides the provider kind. saveAccount,
	            	// ShowUpdateDetails and mail repeat the same test.
	            	if(ActiveProfile!=null && ActiveProfile.contains("ab-")){
	            		//if the account is not configured yet, open the settings tab
				            if(!pr.getBoolean(PreferencesKeys.IsAccountAlreadyConfigured, false)){
				            	// An unconfigured account opens on the settings page and a
				            	// configured one on page 0.
				            	mPager.setCurrentItem(1);
				            }else{
					            mPager.setCurrentItem(0);
				            }
				            
		            		// The details dialog opens by itself only when the stored status icon
		            		// is 0 and the account is configured. The default of 10 means a
		            		// missing icon never triggers it.
		            		if ((pr.getInt(PreferencesKeys.PREFS_STATUS_ICON, 10) == 0 ) && pr.getBoolean(PreferencesKeys.IsAccountAlreadyConfigured, false)){
		            			//Show a message to explain the latest error.
		            			ShowUpdateDetails();
		            		}

	            	}else{ //the active provider is not an ABProvider
            		  // Built for every non-"ab-" profile, a null one included.
            		  mJSProvidersAPI = new deprecated_JSProvidersAPI(mContext,ActiveProfile);
            		  String[] values = mJSProvidersAPI.getProviderBalances(ActiveProfile);
            			if(values!=null){
            				// The first balance is stored under the first balance name plus
            				// PREFS_BALANCE. If nothing is stored there, the account has no
            				// balance yet and opens on the settings page.
            				String firstBalance = pr.getString(values[0] + PreferencesKeys.PREFS_BALANCE, null);
            				if(firstBalance==null)
            					{
            						mPager.setCurrentItem(1);
            					
            					}else{
            						mPager.setCurrentItem(0);
            					}
            				// Same rule as the "ab-" branch, except that it needs a stored first
            				// balance instead of the configured flag.
            				if ((pr.getInt(PreferencesKeys.PREFS_STATUS_ICON, 10) == 0 ) && firstBalance!=null){
		            			//Show a message to explain the latest error.
		            			ShowUpdateDetails();
		            		}
		                			
		            			}else{ 
		            				//nothing stored yet, redirect user to the config tab
		            				mPager.setCurrentItem(1);
		            			}
            			
            			// The warning is shown for every non-"ab-" profile that is set.
            			if(ActiveProfile!=null)
            			warnOldProviders();
	            	}
	            	
	            	
	            	// Hides the spinner requested at the start of onCreate.
	            	setSupportProgressBarIndeterminateVisibility(false);
	           
	        }
	        }catch(Exception e){
	        	// Any exception is printed, and the activity stays open with whatever setup was
	        	// finished.
	        	e.printStackTrace();
	        }
	        
	       
	    }
	    
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	        // The first back press (repeat count 0) goes through onBackAction when there are
	        // unsaved changes, and otherwise closes. Held-down repeats and all other keys go to
	        // the superclass.
	        boolean result =true;
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && IsSettingsChanged) {
	        	onBackAction();
	           
	        }else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	             finish();
	        }
	        else {
	            result= super.onKeyDown(keyCode, event);
	        }
	        return result;
	    }
	    void onBackAction(){
	    	try{
	    		// A configured account is saved without asking. Otherwise a three-button dialog
	    		// appears: Cancel keeps the screen, No discards and closes, Yes saves.
	    		boolean isProviderActivated = pr.getBoolean(PreferencesKeys.IsAccountAlreadyConfigured, false);
	    		
	    		if(isProviderActivated){
	    			saveAccount();
	    		}else{
	    		
	        		AlertDialog SaveDialog = new AlertDialog.Builder(this).
	        				setTitle(pr.getString(PreferencesKeys.PREFS_PROFILE_NAME, "")).
	        				setIcon(R.drawable.icon).
	        				setMessage(R.string.dialog_save_changes).
	        				setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
	        							
	        							@Override
	        							public void onClick(DialogInterface dialog, int which) {
	        							}
	        						}).
	        				setNeutralButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
	        							
	        							@Override
	        							public void onClick(DialogInterface dialog, int which) {
	        								// Clears the flag so the discarded changes are not
	        								// offered again before the close.
	        								AccountConfigureActivity.IsSettingsChanged=false;
	        								finish();
	        				            	
	        							}
	        						}).
	        				setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
	        							@Override
	        							public void onClick(DialogInterface dialog, int which) {
	        								
	        								saveAccount();
	        							}
	        						}).create();
	        
	        			SaveDialog.show();
	    			}
	    	
	    	}catch(Exception e){
	    		e.printStackTrace();
			}
	    }
	    
	    void saveAccount(){
	    	// With no profile chosen, saving only shows a toast and the screen stays open.
	    	if(ActiveProfile!=null){
	    		try{
	    			mContext = getBaseContext();
	    			String Custom;
	    			// Uses the custom name from the field when it is bound, and otherwise the
	    			// stored name.
	    			if(CustomE==null)
	    				Custom = pr.getString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, "");
	    			else
	    				Custom = CustomE.getEditableText().toString();
	    			
	    			// An "ab-" account that is not configured yet gets an AccountRefreshTask. A
	    			// configured one is saved without a refresh.
	    			if(ActiveProfile.contains("ab-")){
	    				if(!pr.getBoolean(PreferencesKeys.IsAccountAlreadyConfigured, false))
	    					new AccountRefreshTask(mContext, 0, AccountID, false);
	    			}else{
	    				String login = loginE.getEditableText().toString();
	    				String pass = passE.getEditableText().toString();
	    				// An empty field leaves the stored value as it is, so clearing login or
	    				// password does not erase what is saved.
	    				if(!TextUtils.isEmpty(login))
	    					PrefsEditor.putString(PreferencesKeys.PREFS_LOGIN, login);
	    				if(!TextUtils.isEmpty(pass))
	    					PrefsEditor.putString(PreferencesKeys.PREFS_PASS, pass);
	    				if(DigitsE!=null){
	    					// Unlike login and password, digits are written even when the field is
	    					// empty.
	    					String digits = DigitsE.getEditableText().toString();
	    					if (digits !=null){
	    						PrefsEditor.putString(PreferencesKeys.PREFS_BANK_DIGITS, digits);
	    					}
	    				}
	    				// A refresh starts when the provider reports no balance names.
	    				String[] values = mJSProvidersAPI.getProviderBalances(ActiveProfile);
	    				if(values==null)
	    					new AccountRefreshTask(mContext, 0, AccountID, false);
	    			}
	    			
	    			//fall back to the provider name when no custom name was given
	    			if(Custom!=null && Custom.equals(""))
	    				Custom = pr.getString(PreferencesKeys.PREFS_PROFILE_NAME, "");
	    			// An empty custom name falls back to the profile name; with the profile name
	    			// "X", "X" is stored.
	    			PrefsEditor.putString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, Custom);
	    			PrefsEditor.putString(PreferencesKeys.PREFS_PROFILE, ActiveProfile);
	    			// commit writes synchronously, so the list and the widgets refreshed below
	    			// read the new values.
	    			PrefsEditor.commit();
	    			IsSettingsChanged = false;
	    			
	    			MainActivityAccountsListFragment.SetAdapter();
	    			// Refreshes every widget instance of WidgetProvider, not only this account's.
	    			int[] appWidgetIds = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, WidgetProvider.class));
	    			WidgetProvider.updateAppWidget(mContext, appWidgetIds);
	    			MainActivityAccountsArrayAdapter.UpdateView();
	    			finish();
	    		}catch(Exception e){
	    			// Exceptions are reported through BugSense and the screen stays open.
	    			BugSenseHandler.sendException(e);
	    		}
	    	}else{
	    		Toast.makeText(mContext, R.string.toast_you_must_select_povider, Toast.LENGTH_LONG).show();
	    	}
	    }
	    
	void warnOldProviders(){  
			// Only the positive button does anything: it opens ProvidersCatalogActivity. The
			// negative button just closes the dialog.
			AlertDialog.Builder Dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name).setMessage(
								"Вы используете старого провайдера.\nНеобходимо заменить его на аналогичного из онлайн-каталога.").setNegativeButton(R.string.dialog_no, null)

				.setPositiveButton(R.string.menu_providers_catalogue, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						startActivity(new Intent(mContext, ProvidersCatalogActivity.class));
					}

				});
				
		Dialog.show();		        
    	
    }
	void  GoPro(){
		// The dialog flag is turned off before anything else. A license holder then sees a thanks
		// dialog whose rate button opens the store page. Everyone else goes to
		// UpdateService.goPro. Exceptions are ignored without a trace.
		try{
			
			//update the preferences to not show the dialog.
		  pr.edit().putBoolean(PreferencesKeys.PREFS_SHOW_DIALOG, false).commit();
		  
		  if(IsKeyExist){
					AlertDialog.Builder ProVersionDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name).setMessage(
									R.string.dialog_thanks).setNegativeButton(R.string.dialog_no, null)
	    
							.setPositiveButton(R.string.dialog_rate, new DialogInterface.OnClickListener() {
	    
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri
			                                .parse("https://play.google.com/store/apps/details?id=com.rentero.balance.pro")));
								}
	    
							});
	    	
	    	ProVersionDialog.show();
	    	 
			}else{
					UpdateService.goPro(this);
			}
			
		}catch(Exception e){
			
		}  			  
	}
	
	String getErrorReport(boolean IsDialog){
		// Only the dialog form is shortened. mail passes false, so a report mail carries the whole
		// HTML.
		String HTML = GetHTML();
		
		// Text longer than 6001 characters is cut to its first 6000; an 8000-character response
		// keeps 6000.
		if (IsDialog && HTML.length() > 6001)
			HTML = HTML.substring(0, 6000);
		
		return "Ниже приведен HTML ответ от сайта:\n\n"+HTML;
		
	}
	 /**
     *Displays the details of the last update together with the provider log, or with the site's HTML response for an old provider.
     */
    void ShowUpdateDetails () {

          try{
        	  // "ab-" profiles show the stored debug info followed by the provider log. The result
        	  // is cut to 6000 characters when longer than 6001 and then trimmed.
        	  if(ActiveProfile!=null && ActiveProfile.contains("ab-")){
        		  String debugMessage = 
              		  new StringBuilder(pr.getString(PreferencesKeys.PREFS_UPDATE_DEBUGINFO, "No info")).append("\n\n").append(getProviderLog()).toString();
        		  if (debugMessage.length() > 6001)
        			  debugMessage = debugMessage.substring(0, 6000);
        		  AlertDialog.Builder Dialog = new AlertDialog.Builder(this)
  			.setTitle(pr.getString(PreferencesKeys.PREFS_PROFILE_NAME, ""))
  				.setIcon(R.drawable.icon)
  				.setMessage(debugMessage.trim())
  				.setNegativeButton(R.string.dialog_send_to_developers, new DialogInterface.OnClickListener() {
  								
  							@Override
  							public void onClick(DialogInterface arg0, int arg1) {
  								mail();
  							}
  						})
  				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//nothing
						
					}
				});
  				
  				
  			   Dialog.create().show();
        	  } else{
        		//if the provider is a JS provider.
        		 final AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
        		 // GetHTML is added only when real debug info is stored, not when only the "No
        		 // info" default is present.
        		 String debugMessage = pr.getString(PreferencesKeys.PREFS_UPDATE_DEBUGINFO, "No info");
        		  if (!debugMessage.equals("No info"))
        			  debugMessage = debugMessage + "\n\nНиже приведен HTML ответ от сайта:\n\n"+GetHTML();
        			 
        		  if (debugMessage.length() > 6001)
        			  debugMessage = debugMessage.substring(0, 6000);
        		   Dialog.setTitle(pr.getString(PreferencesKeys.PREFS_PROFILE_NAME, ""))
           			.setIcon(R.drawable.icon)
           			.setMessage(debugMessage)
           			.setNegativeButton(R.string.dialog_send_to_developers, new DialogInterface.OnClickListener() {
           							
           						@Override
           						public void onClick(DialogInterface arg0, int arg1) {
           							mail();
           						}
           					})
  				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//nothing
						
					}
				})
           			.setNeutralButton("Лог провайдера", new DialogInterface.OnClickListener() {
           							@Override
           							public void onClick(DialogInterface dialog, int which) {
           								//show the provider log with an option to delete it
           								final AlertDialog.Builder Dialog = new AlertDialog.Builder(AccountConfigureActivity.this)
 		           				           				        .setTitle(pr.getString(PreferencesKeys.PREFS_PROFILE_NAME, ""))
 		           				           				        .setIcon(R.drawable.icon)
 		           				           				        .setMessage(getProviderLog())
 		           				           				        .setPositiveButton("Удалить лог", new DialogInterface.OnClickListener() {
 																					
																				@Override
																				public void onClick(DialogInterface dialog, int which) {
																					// Same path that getProviderLog builds: the data
																					// directory, then providers_logs, then the account
																					// id with ".txt". File.delete returns false instead
																					// of throwing when the file is absent.
																					File fl = new File(new StringBuilder(mContext.getApplicationInfo().dataDir).append("/providers_logs/").append(AccountID).append(".txt").toString());    						            				
																		            		   fl.delete();
																				}
																			})          				        
 		           				           				        .setNegativeButton(R.string.dialog_close, null);
           							
	            				            			Dialog.show();
           							
           							}
           						});
        				 
        				   Dialog.show();
        	  }
          }catch(Exception e){
        	e.printStackTrace();
          }

    }
	 @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			
	 			// Items are added without ids. onOptionsItemSelected tells them apart only by
	 			// title, so the titles must stay distinct.
	 			MenuItem mi_details = menu.add(R.string.menu_details); 
				mi_details.setIcon(R.drawable.ic_menu_info_details);
				mi_details.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
	 			// Only unlicensed users see the go-pro item.
	 			if(!IsKeyExist){
		 			MenuItem mi_goPro = menu.add(R.string.menu_go_pro);
					mi_goPro.setIcon(R.drawable.ic_menu_pro);
					mi_goPro.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	 			}
				MenuItem mi_bugreport = menu.add(R.string.menu_bugreport);
				mi_bugreport.setIcon(R.drawable.ic_menu_send);
				mi_bugreport.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				MenuItem mi_saveAcc = menu.add(R.string.config_activity_save_button);
				mi_saveAcc.setIcon(R.drawable.ic_menu_save);
				mi_saveAcc.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		return super.onCreateOptionsMenu(menu);
		}
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 try{
			 // Each title is compared in turn. The handler always returns true, and any exception
			 // goes to BugSense.
			 if(item.getTitle().equals(getString(R.string.menu_details))){
				 ShowUpdateDetails();
			 }else if(item.getTitle().equals(getString(R.string.menu_bugreport))){
				 mail();
			 }else if(item.getTitle().equals(getString(R.string.menu_go_pro))){
				 GoPro();
			 }else if(TextUtils.equals(item.getTitle(), getString(R.string.config_activity_save_button))){
				 saveAccount();
			 }else if(TextUtils.equals(item.getTitle(), getString(R.string.app_name))){
				 if(IsSettingsChanged)
					 onBackAction();
				 else
					 finish();
			 }
		 }catch(Exception e){
			 BugSenseHandler.sendException(e);
		 }
		 return true;
	 }
	 
	 void mail () {
	         
	         try{
	            
	             info = getPackageManager().getPackageInfo(getPackageName().toString(), 0);
	             final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	             emailIntent.setType("text/plain");
	             AccountsTools tools = new AccountsTools();
	             // For "ab-" profiles the mail goes to the support recipient and the provider's
	             // author. The body holds the provider preferences encoded by Codec.encodeXOR,
	             // then the debug info and the provider log.
	             if(ActiveProfile!=null && ActiveProfile.contains("ab-"))
	             {
	            	 
		             emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
		                     new String[] { "support@app-support.example", current_provider.getAuthorEmail()});
		             String subject = "Bug report " + getString(R.string.app_name) + " " + info.versionName + ", running on " + android.os.Build.MANUFACTURER
		                     + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")"+" Provider: " + current_provider.m_name + " v." + current_provider.getFullVersion();
		             emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		             
		             String preferences = tools.getProviderPreferences(current_provider,pr);
		             String encoded = Codec.encodeXOR(preferences);
		             
		             String email_body = new StringBuilder(String.valueOf(encoded)).append("\n-------------------------------------\n").
		                     append(pr.getString(PreferencesKeys.PREFS_UPDATE_DEBUGINFO, "No info")).
		                     append("\n\n").append(getProviderLog()).
		                     toString();
		                     
		             emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email_body);
		             startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_bugreport)));
		             
	            	 
	             }
	             else
	             {
	            	//legacy provider
		            String email = mJSProvidersAPI.getProviderAuthorMail();
					// A null author address, or one equal to the support address, leaves support
					// as the only recipient, so nobody is listed twice.
					if (email == null || "support@app-support.example".equals(email)) {
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "support@app-support.example" });
					} else if (email != null) {
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "support@app-support.example", email });
					}
		             String subject = "Bug report " + getString(R.string.app_name) + " " + info.versionName + ", running on " + android.os.Build.MANUFACTURER
		                     + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")"+
		             " Provider: " + pr.getString(PreferencesKeys.PREFS_PROFILE_NAME, "")+" "+ mJSProvidersAPI.getProviderVersion();
		             emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		             
		             // Login and password go through tools.XOR before entering the body. The
		             // stored debug info and the uncut HTML report follow them.
		             String KeyLogin = tools.XOR(pr.getString(PreferencesKeys.PREFS_LOGIN, "").getBytes());
		             String KeyPass = tools.XOR(pr.getString(PreferencesKeys.PREFS_PASS, "").getBytes());
		             String debugMessage = pr.getString(PreferencesKeys.PREFS_UPDATE_DEBUGINFO, "No info");
		             emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + 
		            		 debugMessage +"\n" + "-------------------------------------" + 
		            		 "\n" + KeyLogin + "\n" + KeyPass + "\n" + getErrorReport(false));
		             startActivity(Intent.createChooser(emailIntent, "Bug reporting"));
	            	 
	             }
	             
	         }catch(Exception e){
	        	e.printStackTrace();
	         }
	 }
	 
	 String getProviderLog(){
			// Returns the no-data string when the file can't be read, for example when it doesn't
			// exist. It relies on mContext being set by onCreate.
			String str = getString(R.string.config_activity_no_data);
	    	try {
	    		String path = mContext.getApplicationInfo().dataDir;
	    		String HTMLContent = "";
						// Reads the whole log in one read sized by available(), decoded with the
						// platform default charset, and trims the result.
						File file = new File(new StringBuilder(path).append("/providers_logs/").append(AccountID).append(".txt").toString());    			
	 			 		FileInputStream is = new FileInputStream(file);
	 			 		
	 			 		byte[] data = new byte[is.available()];	 			 		
	 			 		is.read(data);
	 			 		is.close();
	 			 		HTMLContent = new String(data);
	
	 			 		str = HTMLContent;
		        
		    } catch (Exception ioe) {
		        ioe.printStackTrace();
		    }
	    	return str.trim();
	 }
	 /**
	  * Reads the saved HTML response of the site for this account and returns it, or an empty string if it can't be read.
	  */
	 String  GetHTML()
	 {
		 // Works like getProviderLog but reads from ErrorLog and leaves the result untrimmed. The
		 // no-data string set here is replaced whenever reading fails.
		 String str = getString(R.string.config_activity_no_data);
	    	try {
	    		
	    		String path = mContext.getApplicationInfo().dataDir;
	    		
	    		String HTMLContent = "";
						// Path: the data directory, then ErrorLog, then the account id with
						// ".txt".
						File file = new File(new StringBuilder(path).append("/ErrorLog/").append(AccountID).append(".txt").toString());    			
	            		 FileInputStream is = new FileInputStream(file);
	 			 		
	 			 		byte[] data = new byte[is.available()];	 			 		
	 			 		is.read(data);
	 			 		is.close();
	 			 		HTMLContent = new String(data);
	
	 			 		str = HTMLContent;
		        
		    } catch (Exception ioe) {
		        ioe.printStackTrace();
		        str = "";
		    }
	    	return str;
		 
	 }
	 
	 static void setProviderSelected (Intent data){
		    	try{
		    	// Marks the settings as changed, so back asks before leaving.
		    	IsSettingsChanged = true;
		    	Bundle bundle = data.getExtras();	           
	        	String friendly_name = bundle.getString("friendly_name");
	        	String name = bundle.getString("name");
		    	
	        	final SharedPreferences.Editor ed = pr.edit();
	        	
	        	// Only the friendly name is committed here. The profile name lives in memory until
	        	// saveAccount writes PREFS_PROFILE.
	        	ActiveProfile = name;
	        	ed.putString(PreferencesKeys.PREFS_PROFILE_NAME, friendly_name);
	        	ed.commit();
		    	}catch(Exception e){
		    		BugSenseHandler.sendException(e);
		    	}
	    }
}
