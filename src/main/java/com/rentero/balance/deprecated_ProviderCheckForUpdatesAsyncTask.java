/*
 * Checks, when a network connection is present, whether any provider script used by a configured
 * profile has a newer version on the update server. The background step gathers distinct provider
 * names from each profile's preferences, downloads the server listing and compares version
 * numbers. The UI step then posts a notification and asks whether to download every outdated
 * provider. The lists the dialog reads are filled by the background step, which runs first.
 */
package com.rentero.balance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class deprecated_ProviderCheckForUpdatesAsyncTask{
	
	Context mContext;
	
	/**
	 * The task is started from the constructor, so creating this object is what triggers the
	 * check; without an internet connection nothing runs.
	 */
	public deprecated_ProviderCheckForUpdatesAsyncTask(Context context){
		mContext=context;
		
		AccountsTools at = new AccountsTools();
		if(at.isInternet(context))
		new RunScriptTask().execute();
	}
	
	class RunScriptTask extends AsyncTask<Integer, Void, Void> {
	        
		SharedPreferences prefs;
    	ArrayList<String> UsedProvidersList;
    	ArrayList<String> ProvidersNeedToUpdate;
    	int NeedToUpdateCount=0;
    	
	    // compare installed provider versions with the server list
	    @Override
	    protected Void doInBackground(Integer... ProfileID) {
	        try{
	            ArrayList<Integer> bdArray = UpdateService.getAllIDs(mContext);
	            UsedProvidersList = new ArrayList<String>();
	            // Each profile ID names its own preferences file; profiles with no provider set
	            // are skipped, and duplicates are kept once.
	            for(int i =0,N=bdArray.size(); i<N; i++){
	            	prefs = mContext.getSharedPreferences(String.valueOf(bdArray.get(i)), Context.MODE_PRIVATE);
	    	        String Profile = prefs.getString(PreferencesKeys.PREFS_PROFILE, null);
	    	        
	    	        if(Profile!=null){
	    	            if(!UsedProvidersList.contains(Profile)) UsedProvidersList.add(Profile);
	    	        }
	            }
	        } catch(Exception e){e.printStackTrace();}
	        
        	try{
        		deprecated_HttpHelper http = new deprecated_HttpHelper();
        		String response = http.performGet("http://www.widget-updates.example/balance_widget/all.php");
                
                ProvidersNeedToUpdate= new ArrayList<String>();
              	for (Iterator<String> UsedProvidersIterator = UsedProvidersList.iterator(); UsedProvidersIterator.hasNext();) {
              	       String val = UsedProvidersIterator.next().toString();
              	       deprecated_JSProvidersAPI api = new deprecated_JSProvidersAPI(mContext,val);

              	       int CurrentVersion = 1;
	            	    if(api!=null){
	            	    	// Only the digits of the local version are kept, so "1.05" becomes
	            	    	// 105; a version with no digits counts as 0.
	            	    	String s = api.getProviderVersion().replaceAll("[^0-9]+", "");
	            	    	if(s.equals("")) s="0";
	            			CurrentVersion=Integer.parseInt(s);
            		    }
	                        // Matches the provider name followed, as lazily as possible, by the
	                        // first "v" and its digits; for example "mobile_x ... v106" yields
	                        // 106, which beats a local 105.
	                        String mPattern = val+"[\\s\\S]*?v(\\d*)";
	                        String ServerVersion;
   	                        Matcher m = Pattern.compile(mPattern).matcher(response);
                            if (m.find()) { 
                                ServerVersion = m.group(1);
                   	            // If the matched digit group is empty, parseInt throws, and the
                   	            // catch ends the check for all remaining providers.
                   	            int ver = Integer.parseInt(ServerVersion);
                   	            
                   	            if (ver>CurrentVersion) {
                   	           	   ProvidersNeedToUpdate.add(val);
                   	           	   NeedToUpdateCount++;
                   			    }
                   	         }
              	}
        	} catch(Exception e){
				// Errors here are reported through BugSense rather than shown to the user. They
				// include a failed download and a null provider list left by the first step.
				BugSenseHandler.sendException(e);
			}
        	

	        return null;
	    }
	    
	    protected void onPostExecute(Void result) {						
	    
	    try{
	    	// NeedToUpdateCount equals the size of ProvidersNeedToUpdate, since both grow
	    	// together.
	    	if (NeedToUpdateCount>0){
			   // Notification 7799 is the same ID that both dialog buttons cancel.
			   UpdateService.AddNotif(mContext, "Есть обновления провайдеров", "Balance Widget", "Есть обновления провайдеров", true, null, 7799);
			   
			   AlertDialog.Builder UpdateDialog = new AlertDialog.Builder(mContext)
			      .setCancelable(false)
			      .setIcon(R.drawable.icon).
				      setTitle(R.string.app_name)
				      .setMessage("Необходимо обновить " + NeedToUpdateCount + " провайдера(ов) \n\nОбновить сейчас?")
				      .setPositiveButton("Да", new DialogInterface.OnClickListener() {

					        public void onClick(DialogInterface dialog, int which) {
					        	
					        	for (Iterator<String> ProvidersToUpdateIterator = ProvidersNeedToUpdate.iterator(); ProvidersToUpdateIterator.hasNext();) {
					        		   
					        		   
					        		   String CurrentProvider = ProvidersToUpdateIterator.next().toString();
						        	   String url = "https://www.widget-updates.example/balance_widget/balancewidget_providers/"+CurrentProvider+".zip";

									   // Creates one download task per outdated provider, fetching
									   // its zip by provider name.
									   ProvidersCatalogActivityDownloadFileAsynkTask downloadJob = new ProvidersCatalogActivityDownloadFileAsynkTask(mContext,url,true); 
					        	}
							   
							   UpdateService.mNotificationManager.cancel(7799);
					        }
					    })
				  .setNegativeButton("Нет", new DialogInterface.OnClickListener() {

				        public void onClick(DialogInterface dialog, int which) {
						      UpdateService.mNotificationManager.cancel(7799);
				        }
				      });
			  
			   UpdateDialog.show();
		   }
		   
	    } catch(Exception e){
			e.printStackTrace();
		}		   
	        
	   }	 
    }




}
