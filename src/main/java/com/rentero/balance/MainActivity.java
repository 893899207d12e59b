/*
 * Runs the main screen: a ViewPager of list pages with a title indicator, an action bar menu
 * rebuilt for each page, and handlers for adding accounts, installing provider zip files,
 * restoring account backups and sending bug reports. onCreate stores the activity in static fields
 * so that static helpers such as NeedToInstallProviders and addAccount can show dialogs and start
 * activities. The page change listener writes LastSelectedPage, and BuildMenu reads it to choose
 * the page's items. IsKeyExist, set by the license check, decides whether the go-pro item appears.
 * Menu selections are matched by title text, and a provider install ends in
 * ProviderUnpackAsyncTask whether the file comes from the providers folder or from a file chooser.
 */
package com.rentero.balance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class MainActivity extends SherlockFragmentActivity {
	
	/**
	 * Static references to the running activity, read by the static helpers; each onCreate
	 * replaces them.
	 */
	static Context context;
	static Activity mActivity;
	static PageIndicator mIndicator;
	/**
	 * Set from UpdateService.CheckLicenseKey in onCreate and reset in onDestroy; while it is
	 * false, BuildMenu adds the go-pro item.
	 */
	public static boolean IsKeyExist = false;
	/**
	 * Index of the visible page, written by the page change listener and reset to 0 in onPause.
	 * BuildMenu adds the page-0 items for 0, the update check item for 1, and no page items for
	 * any other value.
	 */
	static int LastSelectedPage = 0;

	MainActivityTitleFragmentAdapter mTitleAdapter;
	ViewPager mPager;
	ActionBar Bar;
	/**
	 * The menu handed to onCreateOptionsMenu, kept so that page changes and the Menu key can
	 * rebuild or open it; it is null until that call.
	 */
	Menu mMenu;
	ActionMode mMode;
	/**
	 * Created by ShowRestoreLoadingDialog and dismissed by RemoveRestoreLoadingDialog around a
	 * backup restore.
	 */
	ProgressDialog RestoreLoadingDialog;
    
	@Override
	public void onStart() {
		super.onStart();
		try {
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) { e.printStackTrace(); }
	}
 
	@Override
	public void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static license flag so the next onCreate reads it again.
		IsKeyExist = false;
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		try {
			// Refreshes the profile count labels of both list fragments when the user comes back
			// to this activity; any failure is only logged.
			MainActivityAccountsListFragment.SetProfilesCountTextView(MainActivityAccountsListFragment.AdapterList);
			MainActivityProvidersListFragment.SetProfilesCountTextView(MainActivityProvidersListFragment.AdapterList);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        context = this;
        mActivity = this;
        
		// request windows features for ActionBarSherlock
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		try {
			startService(new Intent(context, UpdateService.class));
			// The result feeds BuildMenu, which runs later in onCreateOptionsMenu.
			IsKeyExist = UpdateService.CheckLicenseKey(context);
		
	        setContentView(R.layout.title_page_indicator_simple_titles);
	        
	        // Below API 14 the action bar gets the striped bitmap. REPEAT on both axes tiles the
	        // bitmap instead of stretching it.
	        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        	BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
	        	bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        	getSupportActionBar().setBackgroundDrawable(bg);
	        }
	        Bar = getSupportActionBar();
	        Bar.setHomeButtonEnabled(false);
	        
	        // The page titles sit in a static field of the adapter, so they are loaded before the
	        // adapter is created and asked for titles.
	        MainActivityFragmentAdapter.CONTENT = getResources().getStringArray(R.array.main_activity_pager_array);
	        
	        mTitleAdapter = new MainActivityTitleFragmentAdapter(getSupportFragmentManager());
	        mPager = (ViewPager)findViewById(R.id.pager);
	        mPager.setAdapter(mTitleAdapter);
	        mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
	        mIndicator.setViewPager(mPager);
	        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					LastSelectedPage = position;
					// Rebuilds the menu for the new page, then ends any action mode open in either
					// list fragment, so a selection started on one page does not stay after a
					// switch.
					if (mMenu != null) {
	        			mMenu.clear();
	        			mMenu = BuildMenu(mMenu);
	        		}
					if (MainActivityProvidersListFragment.mMode != null) MainActivityProvidersListFragment.mMode.finish();
		        	if (MainActivityAccountsListFragment.mMode != null) MainActivityAccountsListFragment.mMode.finish();
				     }
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});

			boolean b = getIntent().getBooleanExtra(PreferencesKeys.INTENT_SHOW_UPDATE_DIALOG, false);
			// When the launching intent carries this extra, a provider update check starts with
			// the activity.
			if (b) new ProviderCheckForUpdatesAsyncTask(context, false);
			
			UpdateService.startPasswordActivity(this);	
		} catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Asks whether to open the providers catalogue. It uses the static context, so onCreate must
     * have run first. The dialog cannot be cancelled, so the user has to pick yes or no.
     */
    static void NeedToInstallProviders() {
    	try {
    		AlertDialog.Builder UpdateDialog = new AlertDialog.Builder(context);
			UpdateDialog.setCancelable(false);
			UpdateDialog.setTitle(R.string.app_name);
			UpdateDialog.setIcon(R.drawable.icon);
			UpdateDialog.setMessage(context.getString(R.string.main_activity_need_to_install_providers));
			UpdateDialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			context.startActivity(new Intent(context, ProvidersCatalogActivity.class));
        		}
        	});
			UpdateDialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {}
        	});
			UpdateDialog.show();
    	} catch (Exception e) { e.printStackTrace(); }
    }

    public class MainActivityTitleFragmentAdapter extends MainActivityFragmentAdapter {
    	public MainActivityTitleFragmentAdapter(FragmentManager fm) {
    		super(fm);
    	}
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT; with three titles, position 4 maps to
			// index 1.
			return MainActivityFragmentAdapter.CONTENT[position % MainActivityFragmentAdapter.CONTENT.length];
		}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	mMenu = menu;
		// Keeps the menu so that page changes can clear it and fill it again through BuildMenu.
		return super.onCreateOptionsMenu(BuildMenu(menu));
	}
    
    void ShowRestoreLoadingDialog() {
    	RestoreLoadingDialog = new ProgressDialog(context);
    	RestoreLoadingDialog.setCancelable(false);
    	RestoreLoadingDialog.setMessage(getString(R.string.main_activity_restoring_data));
    	RestoreLoadingDialog.show();
    }
    
    void RemoveRestoreLoadingDialog() {
    	// The null check covers a call made before any restore dialog was shown.
    	if (RestoreLoadingDialog != null) RestoreLoadingDialog.dismiss();
    }
	
	// при возвращении из активити в других случаях наводим справки
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
      super.onActivityResult(reqCode, resultCode, data);
      switch (reqCode) {
        // 1001 is the request code used for the file chooser in the install branch of
        // onOptionsItemSelected.
        case (1001):
          if (resultCode == Activity.RESULT_OK) {
            try {
            	Uri uri = data.getData();
            	// getPath gives null for schemes other than content and file, and also when the
            	// content query fails.
            	String file = getPath(this, uri);
            	new ProviderUnpackAsyncTask(context, file, false, false, false);
            } catch (Exception e) { e.printStackTrace(); }
          }
          break;
      }
    }
    
	public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
    		String[] projection = { "_data" };
    		Cursor cursor = null;

    		try {
    			cursor = context.getContentResolver().query(uri, projection, null, null, null);
    			// getColumnIndexOrThrow throws when the provider has no _data column. The empty
    			// catch turns that, and any other query failure, into a null result.
    			int column_index = cursor.getColumnIndexOrThrow("_data");
    			if (cursor.moveToFirst()) {
    				return cursor.getString(column_index);
    			}
    		} catch (Exception e) {}
    		finally { if (cursor != null) cursor.close(); }
    	}
    	else
    	if ("file".equalsIgnoreCase(uri.getScheme())) {
    		return uri.getPath();
    	}
    	return null;
    }
    
    /**
     * Adds each entry of list whose name contains .zip, walking from the last index down to 0. A
     * null or empty list adds nothing.
     */
    void scanFolders(ArrayAdapter<File> Adapter, File[] list) {
    	if (list == null || list.length == 0) return;
    	int i = list.length;
    	while (i!=0) {
    		i--;
    		// Only the name is kept, so the dialog shows bare names and the click handler rebuilds
    		// the full path by putting ProviderPath in front.
    		File file = new File(list[i].getName());
    		// A name passes if it contains .zip anywhere, not only as its ending.
    		if (file.toString().contains(".zip")) Adapter.add(file);
    	}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Items are told apart by their title text. Several items have no id, and the refresh
			// and update check items both use id 2.
			if (item.getTitle().equals(getString(R.string.menu_add_account))) {
				ArrayList<String> AdapterList = MainActivityProvidersListFragment.findInstalledProviders(context);
				if (AdapterList == null || AdapterList.size() == 0) {
					NeedToInstallProviders();
				} else {
					// Switches to page 1 and shows a hint toast instead of opening a form.
					mIndicator.setCurrentItem(1);
	            	UpdateService.showToastInMainThread(getString(R.string.main_activity_add_account_hint));
            }
			}
			else if (item.getTitle().equals(getString(R.string.menu_bugreport))) {
				PackageInfo info = null;
				try { info = getPackageManager().getPackageInfo(getPackageName().toString(), 0); }
				catch (Exception e) { e.printStackTrace(); }
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@acmeapps.example" });
				// Builds a subject with the app name, version name, device maker and model,
				// Android release and API level.
				String str = String.format("Bug report " + getString(R.string.app_name) + " %s, running on %s %s %s (API %s)", info.versionName, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, str);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_bugreport)));
			}
			else if (item.getTitle().equals(getString(R.string.menu_providers_catalogue))) {
				startActivity(new Intent(this, ProvidersCatalogActivity.class));
			}
			else if (item.getTitle().equals(getString(R.string.menu_providers_install))) {
				final ArrayAdapter<File> Adapter = new ArrayAdapter<File>(this, android.R.layout.simple_spinner_dropdown_item);
        		// Folder on external storage that is scanned for provider zip files.
        		final String ProviderPath = Environment.getExternalStorageDirectory().toString() + "/AcmeApps/Balance widget/Providers/";
                final File[] list = new File(ProviderPath).listFiles();
                scanFolders(Adapter, list);
                // A folder holding no zip files falls back to the file chooser.
                if (Adapter.getCount() == 0) {
                	Toast.makeText(context, context.getString(R.string.main_activity_install_no_providers), Toast.LENGTH_LONG).show();
                	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					try {
						// The chooser's result comes back in onActivityResult with code 1001.
						startActivityForResult(Intent.createChooser(intent, getString(R.string.config_activity_select_provider)), 1001);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(this, R.string.error_no_filemanager_installed, Toast.LENGTH_SHORT).show();
					}
                	return true;
                }
            	Adapter.sort(new Comparator<File>() {
            		  public int compare(File f1, File f2) {
            		    String s1 = f1.getName();
            		    String s2 = f2.getName();
            		    // Lowercasing with Locale.US sorts without regard to case. Plain compareTo
            		    // would put Gamma.zip before beta.zip, because 'G' (71) is less than 'b'
            		    // (98); here beta.zip comes first.
            		    return s1.toLowerCase(Locale.US).compareTo(s2.toLowerCase(Locale.US));
            		  }
            	} );
            	new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(R.string.dialog_select_file).setAdapter(Adapter, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			String filename = Adapter.getItem(which).toString();
            			// Rebuilds the full path from the folder and the bare name stored by
            			// scanFolders.
            			new ProviderUnpackAsyncTask(context, ProviderPath+filename, false, false, false);
            		}
            	}).show();
			}
			else if (item.getTitle().equals(getString(R.string.menu_restore))) {
				try {
					// One new ID is taken before the dialog opens and is used for whichever backup
					// the user picks.
					final int mAppWidgetId = UpdateService.GetNewID(context);
	        		final String BackupPath = Environment.getExternalStorageDirectory().toString() + "/AcmeApps/Balance widget/Backup/";
	        		final File[] list = new File(BackupPath).listFiles();
	        		final ArrayAdapter<File> Adapter = new ArrayAdapter<File>(this, android.R.layout.simple_spinner_dropdown_item);
	        		// listFiles returns null when the folder is missing or cannot be read, and
	        		// that case falls to the no-saved-accounts toast.
	        		if (list != null) {
	                	int i = list.length;
	                	while (i!=0) {
	                		i--;
	                		File file = new File(list[i].getName());
	                		if (file.toString().contains(".xml")) Adapter.add(file);
	                	}
	                	Adapter.sort(new Comparator<File>() {
	                		  public int compare(File f1, File f2) {
	                		    String s1 = f1.getName();
	                		    String s2 = f2.getName();
	                		    return s1.toLowerCase(Locale.US).compareTo(s2.toLowerCase(Locale.US));
	                		  }
	                	} );
	                	new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(R.string.dialog_select_file).setAdapter(Adapter, new DialogInterface.OnClickListener() {
	                		public void onClick(DialogInterface dialog, int which) {
	                			// onPreExecute and onPostExecute run on the UI thread to show and
	                			// remove the progress dialog. The restore itself runs in
	                			// doInBackground, off the UI thread.
	                			new AsyncTask<String, String, String>() {
	    	                		String filename;
	    	                		boolean state;
	    	                		@Override
	    	                		protected String doInBackground(String... urls) {
	    								// which comes from the click callback, so the picked file
	    								// is looked up just before the restore.
	    								filename = Adapter.getItem(which).toString();
	    								state = new AccountsTools().restoreAccount(context, BackupPath + filename, mAppWidgetId);
	    								return null;
	    							}
	    							@Override
	    							protected void onPreExecute() {
	    								super.onPreExecute();
	    								try { ShowRestoreLoadingDialog(); }
	    								catch (Exception e) { e.printStackTrace(); }
	    							}
	    							@Override
	    							protected void onPostExecute(String result) {
	    								try {
	    									RemoveRestoreLoadingDialog();
	    									if (state) {
	    										// Reloads the accounts list so the restored account
	    										// shows up.
	    										MainActivityAccountsListFragment.SetAdapter();
	    										Toast.makeText(context, getString(R.string.main_activity_restore_account_ok) + " " + BackupPath + filename, Toast.LENGTH_SHORT).show();  
	    									}
	    									else if (!state) Toast.makeText(context, getString(R.string.main_activity_restore_account_error) + " " + BackupPath + filename, Toast.LENGTH_LONG).show();  
	    								} catch (Exception e) { e.printStackTrace(); }
	    							}
	    							@Override
	    							protected void onProgressUpdate(String... values) {
	    								super.onProgressUpdate(values);
	    							}
	    		            	}.execute();
	                		}
	                	}).show();
	        		}
	        		else {
	        			Toast.makeText(context, R.string.toast_no_saved_accounts, Toast.LENGTH_LONG).show();
	                }
				} catch (Exception e) {}
			} // menu_restore
			else if (item.getTitle().equals(getString(R.string.menu_go_pro))) {
				UpdateService.goPro(context);
			}
			else if (item.getTitle().equals(getString(R.string.menu_refresh_all))) {
				// Refreshes all accounts from the menu.
				new AccountRefreshTask(context, 1, 0, false);
			}
			else if (item.getTitle().equals(getString(R.string.main_activity_check_for_updates))) {
				new ProviderCheckForUpdatesAsyncTask(context, false);
			}
			else if (item.getTitle().equals(getString(R.string.menu_reset_pass))) {
				new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(R.string.menu_reset_pass).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			// The reset extra opens the password screen in reset mode once the user
	        			// confirms.
	        			startActivity(new Intent(context, PasswordProtectActivity.class).putExtra("reset", true));				
	        		}
	        	}).setNegativeButton(R.string.dialog_cancel, null).setMessage(R.string.main_activity_password_dialog_reset).show();
			}
		} catch (Exception e1) { BugSenseHandler.sendException(e1); }
		// Returns true for every item, including titles that match no branch. Exceptions from any
		// branch go to BugSense.
		return true;
	}
    
	@Override
	public void onPause() {
		// Resetting here means the next BuildMenu call adds the page-0 items until a page change
		// sets another index.
		LastSelectedPage = 0;
		super.onPause();
	}
	
    /**
     * Opens account setup with a new profile ID, or asks to install providers when none are found.
     */
    static void addAccount(Context context, Intent intent) {
		ArrayList<String> AdapterList = MainActivityProvidersListFragment.findInstalledProviders(context);
		
		if (AdapterList == null || AdapterList.size() == 0) NeedToInstallProviders();
	    else {
	    	Intent startActivityIntent = new Intent(context, AccountConfigureActivity.class).putExtra(PreferencesKeys.INTENT_PROFILE_ID, UpdateService.GetNewID(context));
	    	// fillIn with flags 0 merges the extras of the incoming intent. Action, data and type
	    	// are copied only where the new intent has none of its own.
	    	if (intent != null) startActivityIntent.fillIn(intent, 0);
	    	// NEW_TASK is needed because context may not be an Activity, and starting an activity
	    	// from such a context requires that flag.
	    	context.startActivity(startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	    }
    }
	
    /**
     * Fills the menu for LastSelectedPage, adds the go-pro item when no license key was found, and
     * then adds the overflow submenu. It returns the same menu so callers can chain it.
     */
    Menu BuildMenu(Menu menu) {
    	try {
    		if (LastSelectedPage == 0) {
    			menu.add(0, 1, 0, R.string.menu_add_account).setIcon(R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			menu.add(0, 2, 0, R.string.menu_refresh_all).setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		}
    		else if (LastSelectedPage == 1) {
    			menu.add(0, 2, 0, R.string.main_activity_check_for_updates).setIcon(R.drawable.ic_menu_recent_history).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		}
    		
    		if (!IsKeyExist) menu.add(R.string.menu_go_pro).setIcon(R.drawable.ic_menu_pro).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		// The submenu items get no ids; onOptionsItemSelected finds them by title.
    		SubMenu subMenu1 = menu.addSubMenu(0, 3, 0, R.string.menu_submenu);
    		subMenu1.add(R.string.menu_bugreport);
        	subMenu1.add(R.string.menu_restore);
        	subMenu1.add(R.string.menu_providers_catalogue);
        	subMenu1.add(R.string.menu_providers_install);
        	subMenu1.add(R.string.menu_reset_pass);
    		MenuItem subMenu1Item = subMenu1.getItem();
			subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
    		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			
    	} catch (Exception e) { e.printStackTrace(); }
    	return menu;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean result = true;
    	if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_MENU)) {
    		// Opens the overflow submenu built in BuildMenu with id 3, so the hardware Menu key
    		// shows the same items as the action bar button. mMenu is set only in
    		// onCreateOptionsMenu; a Menu key release before the menu exists throws here.
    		mMenu.performIdentifierAction(3, 0);
    	} else result = super.onKeyUp(keyCode, event);
    	return result;
    }
    
}
