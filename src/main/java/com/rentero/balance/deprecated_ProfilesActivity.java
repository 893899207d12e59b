/*
 * Lets the user pick a provider script in two steps: first a list of category names, then the
 * providers whose files in the app's providers directory match that category. Choosing a category
 * swaps the list adapter and sets goBack; Back or the home button then restores the category list,
 * and at the top level they finish the activity. Loaded providers are kept in the static
 * ProvidersMap, keyed by display label, which the row adapter also reads. Picking a provider row
 * returns its friendly and system names as an OK result.
 */
package com.rentero.balance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Activity with profiles list
 */


public class deprecated_ProfilesActivity extends SherlockListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Display names for the categories; onItemClick maps each index to a file-name fragment, so
	 * the order here must match that if-chain.
	 */
	String[] ProfilesType = new String[]{"Мобильные операторы","Хостинг-провайдеры","Интернет провайдеры",
			                             "Провайдеры IP-Телефонии", "Электронная коммерция",
			                             "Интернет-Банкинг", "Цифровое ТВ", "Разное"
										 }; 
	/**
	 * True while the provider list is shown; decides whether Back returns to the categories or
	 * finishes the activity.
	 */
	boolean goBack = false; 
	/**
	 * Static so the row adapter can open its info dialog on this activity; it holds the most
	 * recently created instance.
	 */
	static Context mContext;
	/**
	 * Filled by findAllValueByKey and read by the row adapter and onItemClick; keys have the form
	 * "friendly name" + space + version.
	 */
	static HashMap<String, deprecated_JSProvidersAPI> ProvidersMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {requestWindowFeature(Window.FEATURE_NO_TITLE); }
		getSupportActionBar().setTitle("Выберите провайдера");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Default result, so leaving without choosing a provider reports RESULT_CANCELED to the
		// caller.
		setResult(RESULT_CANCELED);
		// On pre-4.0 devices the action bar background is the striped bitmap repeated as a tile in
		// both directions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BitmapDrawable bg = (BitmapDrawable)this.getResources().getDrawable(R.drawable.bg_striped);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(bg);
		}
		
		mContext = this;
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ProfilesType));
		ListView lv = getListView();
		lv.setTextFilterEnabled(false);
	    lv.setOnItemClickListener(this); 
	    lv.setScrollingCacheEnabled(false); 
		lv.setBackgroundColor(Color.rgb(40, 40, 40));
		
		// Starts empty; entries accumulate across category visits, since nothing in this file
		// clears the map.
		ProvidersMap = new HashMap<String, deprecated_JSProvidersAPI>();
	}
	
	 /**
	  * Scans dataDir/providers, creating it if absent, for file names containing IDKey; for
	  * example "mobile" matches any name with that substring. Each match is loaded as a provider
	  * and registered in ProvidersMap under "friendly name version", and the labels are returned
	  * in directory order. Two files with the same label share one map entry but add the label
	  * twice. Any exception yields null.
	  */
	 ArrayList<String> findAllValueByKey(String IDKey){
		 try{
			    ArrayList<String> ret = new ArrayList<String>();
			    
			    File f = null;
			    File dir    = new File(getApplicationInfo().dataDir + "/providers/");
			    File[] list = null;

		    	if (!dir.exists()) {
			    	dir.mkdirs();
			    }
			    list = dir.listFiles();
			    
			    String key;
			    for (int i = 0; i < list.length; i++) {
			      f = list[i];
			      String filename = f.getName();
			      if(filename.contains(IDKey)){
			    	  deprecated_JSProvidersAPI prov = new deprecated_JSProvidersAPI(this,filename);
			    	  key = prov.getProviderFriendlyName()+" "+prov.getProviderVersion();
					  ProvidersMap.put(key, prov);
					  ret.add(key);
			      }
			    }
			    
			    return ret;
		     } catch(Exception e){
		    	 e.printStackTrace();
				 return null;
			 }
		  
	  }
	  
	  /**
	   * Sets goBack before loading, so even an empty or failed lookup leaves Back returning to the
	   * categories; a non-null result is sorted alphabetically and shown with the custom row
	   * adapter.
	   */
	  void SetAdapter(String key){
		  goBack=true;
			
		  try{
			    ArrayList<String> list = findAllValueByKey(key);
				if(list != null){
				  Collections.sort(list);	
				  setListAdapter(new deprecated_ProfilesActivityArrayAdapter(getBaseContext(), list));
				}
		  } catch(Exception e){}
	  }
	  
	  @Override
	  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		  
		try{
		   
			try{
				// At the category level the rows come from simple_list_item_1, so each row is read
				// as a TextView and its text is compared with ProfilesType to choose the file-name
				// fragment.
				String item = (String)((TextView) view).getText();
				if (item.equals(ProfilesType[0])) SetAdapter("mobile");
				else if (item.equals(ProfilesType[1]))SetAdapter("hosting");
				else if (item.equals(ProfilesType[2]))SetAdapter("internet");
				else if (item.equals(ProfilesType[3]))SetAdapter("sip");		
				else if (item.equals(ProfilesType[4]))SetAdapter("emoney");		
				else if (item.equals(ProfilesType[5]))SetAdapter("ibanking");							
				else if (item.equals(ProfilesType[6]))SetAdapter("digitaltv");							
				else if (item.equals(ProfilesType[7]))SetAdapter("else");		
			} 
			catch(Exception e){
				// a provider row was clicked: return the chosen provider
				deprecated_JSProvidersAPI api = ProvidersMap.get(parent.getAdapter().getItem(position).toString()); 
					
				// The caller reads both names from the "friendly_name" and "name" extras.
				Intent resultValue = new Intent();
				resultValue.putExtra("friendly_name", api.getProviderFriendlyName());
				resultValue.putExtra("name", api.getProviderName());
				setResult(RESULT_OK, resultValue);
				finish();
			}
		   
		} catch(Exception e){
			e.printStackTrace();
		}					
	  }
	  
     void onBackAction(){
    	 goBack=false;
    	 
    	 try{
    		 setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ProfilesType));
    	 } catch(Exception e){
    		 e.printStackTrace();
    	 }
     }
	  
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		    // The home button mirrors Back, and every menu item is reported as handled.
		    if (item.getItemId() == android.R.id.home) {
		        	 if (goBack) onBackAction();
		             else finish();
		    }
	       return true;
	}
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Only the first Back event counts, so a held key does not step back through both
		    // levels; other keys go to the superclass.
		    if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && goBack){
		    	onBackAction();
		    	return true;
		    } else if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
		    	finish();
		    	return true;
		    }
		     return super.onKeyDown(keyCode, event);
	}
}
