/*
 * Shows the saved balance profiles as a list: a tap opens the configure screen, and a long press
 * opens a contextual action bar that offers delete, backup and clear. SetAdapter builds the rows
 * through findAllProfilesInDir, which turns every id from UpdateService.getAllIDs into a key of
 * the form "name id:N" that also indexes ProvidersMap. Most state sits in static fields so that
 * the static SetAdapter and SetProfilesCountTextView can reach it, which means onCreate,
 * onCreateView and onActivityCreated must run first to set fr, ProfilesCount and context. A
 * non-null mMode marks an open action bar and changes what a tap does.
 */
package com.rentero.balance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class MainActivityAccountsListFragment extends SherlockListFragment {

	/**
	 * Bundle key under which mContent is saved and restored.
	 */
	private static final String KEY_CONTENT = "MainActivityFragmentAccountsList:Content";

	
	/**
	 * Sorted keys that back the adapter; delete removes entries from it directly, then notifies
	 * the adapter.
	 */
	static ArrayList<String> AdapterList;
	static MainActivityAccountsArrayAdapter adapter;
	static Context context;
	/**
	 * Non-null only while the contextual action bar is shown; onDestroyActionMode resets it.
	 */
	static ActionMode mMode;
	static ListFragment fr;	
	ListView mListView;
	/**
	 * Set in onCreateView; SetProfilesCountTextView dereferences it, so it must not run before the
	 * view exists.
	 */
	static TextView ProfilesCount;
	
	private static String mContent = "???";
	
	/**
	 * Maps each list key to the provider built from its preferences; it is rebuilt on every
	 * successful findAllProfilesInDir call.
	 */
	public static HashMap<String, deprecated_Provider> ProvidersMap;

	public static MainActivityAccountsListFragment newInstance(String content) {
		MainActivityAccountsListFragment fragment = new MainActivityAccountsListFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored before super.onCreate so the static helpers have a context as early as possible.
		context = getActivity(); 
		super.onCreate(savedInstanceState);
		// SetAdapter is static and reaches this instance only through fr to call setListAdapter.
		fr = this;
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
	}
       
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	context = getActivity(); 
    	//Show the Accounts-List
    	View view = inflater.inflate(R.layout.main_activity_list, null);
    	ProfilesCount = (TextView) view.findViewById(R.id.ProfilesCount);
    	return view;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();  
        
		// Runs here because fr, context and ProfilesCount have all been set by the earlier
		// lifecycle calls.
		SetAdapter();
		
        mListView = getListView();
        mListView.setScrollingCacheEnabled(false);     
        mListView.setLongClickable(true);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE); 
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {    
				try {
	        		String item = parent.getAdapter().getItem(position).toString();
	        		// With no action bar open, a tap opens AccountConfigureActivity for the
	        		// profile whose key was tapped; with one open, it only retitles the bar with
	        		// that row.
	        		if (mMode == null)
	        		{
	        			// Clears the single-choice highlight so the row does not stay checked
	        			// after leaving for the configure screen.
	        			mListView.clearChoices();
	        			mListView.clearFocus();
	        			context.startActivity(new Intent(context, 
	        					AccountConfigureActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(PreferencesKeys.INTENT_PROFILE_ID, 
	        							ProvidersMap.get(item).getPreferencesIntName()).putExtra(PreferencesKeys.INTENT_LAUNCH_FROM, PreferencesKeys.LAUNCH_FROM_MAIN_ACTIVITY)); 
	        		}
	        		else
	        			mMode.setTitle(item);
				}
				catch (Exception e) {
					BugSenseHandler.sendException(e);
				}
				}});
        
        
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    	    @Override
    	    public boolean onItemLongClick(AdapterView<?> parent, View view,
    	            int position, long id) {
    	    	
				try {
					// The checked position is what onActionItemClicked later reads to find the
					// chosen profile, so it must be set before the bar appears.
					mListView.setItemChecked(position, true);
	    	        if (mMode == null)
	           		{
	    	        	mMode = getSherlockActivity().startActionMode(mActionModeCallback); // start Contextual Action Bar using the ActionMode.Callback (see below)
	           		}
	    	        
	        		String item = parent.getAdapter().getItem(position).toString();
	    	        mMode.setTitle(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
    	        // Returning true consumes the long press, so the ordinary click listener does not
    	        // also fire.
    	        return true;
    	    }            
    	});
    }
    
    /**
     * A list of 3 entries shows the accounts string followed by " 3"; a null or empty list hides
     * the view.
     */
    static void SetProfilesCountTextView(ArrayList<String>mAdapterList)
    {
    	if (mAdapterList != null)
    	{
    		int size = mAdapterList.size();
    		if (size > 0)
    		{
    			ProfilesCount.setVisibility(View.VISIBLE);
    			ProfilesCount.setText(context.getString(R.string.main_activity_accounts_in_db) + " " + size); 
    		}
    		else
    			ProfilesCount.setVisibility(View.GONE);
    	}
    	else
    		ProfilesCount.setVisibility(View.GONE);
    }
    
    /**
     * Reloads profiles, sorts them case-insensitively and installs a new adapter; any exception is
     * swallowed, leaving the previous list on screen.
     */
    static void SetAdapter()
    {
    	try {
    	AdapterList = findAllProfilesInDir(context);
		if (AdapterList != null)
			{
				Collections.sort(AdapterList, new SortIgnoreCase());
				adapter = new MainActivityAccountsArrayAdapter(context, AdapterList);
				fr.setListAdapter(adapter);
				SetProfilesCountTextView(AdapterList);
			}
    	}
		catch (Exception e)
		{}
    }
    
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
    	@Override
    	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
           	// Actions are told apart later by their title text, so these three titles must stay
           	// distinct strings.
           	menu.add(R.string.menu_delete_account).setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	menu.add(R.string.menu_backup_account).setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	menu.add(R.string.menu_clear_account).setIcon(R.drawable.ic_menu_clear_playlist).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    		return true;
    	}

    	@Override
    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    		// False tells the framework that the menu was not changed after creation.
    		return false;
    	}

    	@Override
    	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    		try {
    			
    		// The id is taken from the text after the last " id:" marker, found by lastIndexOf;
    		// for "Home id:12", start is 5 and the substring from 9 gives "12".
    		final String key = (String)mListView.getItemAtPosition(mListView.getCheckedItemPosition());
			
			final int start = key.lastIndexOf (" id:"); 
			final String ProfileID = key.substring(start+4); 
			
			
			
			// Each branch only shows a confirmation dialog; the work runs in its Yes listener
			// after the action bar has already closed.
			if (item.getTitle().equals(getString(R.string.menu_delete_account))) //Delete account
        	{		
            			
            			//Create dialog
            			AlertDialog.Builder DeleteProfileDialog = new AlertDialog.Builder(context);
                		DeleteProfileDialog.setMessage(R.string.dialog_realy_delete_account);
                		DeleteProfileDialog.setTitle(R.string.app_name);  
                		DeleteProfileDialog.setIcon(R.drawable.icon); 
                		DeleteProfileDialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int id) {
               		
                		// Deletes the stored account first, then drops the row and refreshes both
                		// the adapter and the count.
                		new AccountsTools().deleteAccount(context,ProfileID);
                		AdapterList.remove(key);
                		adapter.notifyDataSetChanged();
                		SetProfilesCountTextView(AdapterList);
                    	// Cancels the notification whose id is the numeric profile id parsed from
                    	// the key.
                    	UpdateService.mNotificationManager.cancel(Integer.valueOf(ProfileID));
                		}});     
                		DeleteProfileDialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int id) { 
                		dialog.dismiss(); }});
                		DeleteProfileDialog.show();
        	}

			else if (item.getTitle().equals(getString(R.string.menu_backup_account))) //Backup
			{
				AlertDialog.Builder SaveProfileDialog = new AlertDialog.Builder(context);
	    		SaveProfileDialog.setMessage(R.string.dialog_realy_backup_account);
	    		SaveProfileDialog.setTitle(R.string.app_name);  
	    		SaveProfileDialog.setIcon(R.drawable.icon); 
	    		SaveProfileDialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	
              		
	    		new AccountsTools().backupAccount(context,ProfileID);
	    		}});     
	    		SaveProfileDialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) { 
	    		dialog.dismiss(); }});
	    		SaveProfileDialog.show();
			}

			else if (item.getTitle().equals(getString(R.string.menu_clear_account))) //Clear
			{
				AlertDialog.Builder HistoryDeleteDialog = new AlertDialog.Builder(context);
	    		HistoryDeleteDialog.setMessage(R.string.dialog_realy_clear_account);
	    		HistoryDeleteDialog.setTitle(R.string.app_name);  
	    		HistoryDeleteDialog.setIcon(R.drawable.icon); 
	    		HistoryDeleteDialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

	    		new AccountsTools().clearAccount(context,ProfileID);
	    		}});     
	    		HistoryDeleteDialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) { 
	    		dialog.dismiss(); }});
	    		HistoryDeleteDialog.show();
			}
			

    		// key and ProfileID were captured as finals above, so clearing the checked row in
    		// onDestroyActionMode does not affect the pending dialog.
    		mode.finish(); 
    		return true;
    		}
    		catch (Exception e)
    		{
    			BugSenseHandler.sendException(e);
    		}
    		// Reached only after an exception, which skips mode.finish(), so the bar stays open.
    		return true;
    	}

    	@Override
    	public void onDestroyActionMode(ActionMode mode) {
    		// Resetting mMode lets taps open the configure screen again.
    		mMode = null;
    		mListView.clearChoices();
    		mListView.requestLayout();
    	}
	};
    
    /**
     * Casts both arguments to String. "bank" sorts before "Home" because "bank" < "home", whereas
     * a plain compareTo would put "Home" first (72 < 98).
     */
    public static class SortIgnoreCase implements Comparator<Object> {
        public int compare(Object o1, Object o2) {
            String s1 = (String) o1;
            String s2 = (String) o2;
            // Both strings are lowercased with Locale.US.
            return s1.toLowerCase(Locale.US).compareTo(s2.toLowerCase(Locale.US));
        }
    }
    
    /**
     * Always returns a list and never null; it is empty when no ids exist.
     */
    static ArrayList<String> findAllProfilesInDir(Context context) 
    {
    	 // A null id list leaves ProvidersMap as it was and yields an empty list.
    	 ArrayList<Integer> ProfilesIDsArray = UpdateService.getAllIDs(context);
    	 ArrayList<String> ProfilesArray = new ArrayList<String>();
    	 if (ProfilesIDsArray != null)
    	 {
    		 ProvidersMap = new HashMap<String, deprecated_Provider>();
    		 
    		 Iterator<Integer> iter = ProfilesIDsArray.iterator();
    		 while(iter.hasNext()) 
    		 {
    			 try {
    				 int mProfile = iter.next();
    				 // An id of 0 is skipped.
    				 if (mProfile != 0)
    				 {
    					 String sProfileID = String.valueOf(mProfile);
    					 SharedPreferences current_prefs = context.getSharedPreferences(sProfileID, Context.MODE_PRIVATE);
    					 String CustomProfileName = current_prefs.getString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, null);
    					 String ProfileName = current_prefs.getString(PreferencesKeys.PREFS_PROFILE_NAME, null);
    					 String Profile = current_prefs.getString(PreferencesKeys.PREFS_PROFILE,null);
    					 // A profile is listed only if all three preferences are present;
    					 // TextUtils.equals(x, null) is true only when x is null.
    					 if (!TextUtils.equals(Profile, null) && (!TextUtils.equals(CustomProfileName, null)) && (!TextUtils.equals(ProfileName,null)))
    					 {
    						deprecated_Provider prov = new deprecated_Provider(context).setForMainActivityList(Profile, ProfileName, null, sProfileID);
    						// The key ends in " id:" plus the provider's preference name, which is
    						// the form onActionItemClicked splits to recover ProfileID.
    						String key = CustomProfileName + " id:" + prov.getPreferencesIntName();
    						ProvidersMap.put(key, prov);
    						ProfilesArray.add(key);
    					 }
    				 }
    			 } catch (Exception e){
    				 }
    		 }
    	 }
    	 return ProfilesArray;
    }
	
	
	
	/**
	 * Saves mContent so onCreate can restore it.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
}
}
