/*
 * Asks the provider server which installed providers have newer versions and offers to download
 * them. The constructor starts a background task only when internet is available; the task lists
 * provider files, posts their ids and versions with a device id and a daily hash, and records each
 * provider the reply names in shared preferences. On the UI thread a notification and a dialog
 * then list the updates, and accepting clears the flags and starts one download per URL. With
 * nothing to update, a toast reports the result unless the check ran in the background.
 */
package com.rentero.balance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.rentero.balance.anybalance.AnyBalanceProvider;
import com.rentero.balance.anybalance.DeviceIdFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ProviderCheckForUpdatesAsyncTask
{
	Context mContext;
	boolean inBackground;	
	
	public ProviderCheckForUpdatesAsyncTask(Context ctx,boolean isBackground)
	{
		try
		{
			mContext=ctx;
			// Fills the shared preferences reference when nothing has set it yet, since the task
			// reads it.
			if (UpdateService.DefaultSharedPreferences==null)
				UpdateService.DefaultSharedPreferences=PreferenceManager.getDefaultSharedPreferences(ctx);
			inBackground=isBackground;
			// Without internet no task starts and no toast is shown, even for a foreground check.
			if (new AccountsTools().isInternet(ctx)) new RunTask().execute();
		}catch(Exception e){e.printStackTrace();BugSenseHandler.sendException(e);}		
	}
	class RunTask extends AsyncTask<Integer,Void,Void>
	{
		/**
		 * Filled in doInBackground and read in onPostExecute; the two lists stay index-aligned,
		 * URL i belonging to provider i.
		 */
		int NeedToUpdateCount=0;
		boolean Failed=false;
		ArrayList<String> URLsToUpdate;
		ArrayList<String> ProvidersNeedToUpdate;
		ArrayList<String> UsedProvidersList;
		SharedPreferences prefs;
		@Override
		protected Void doInBackground(Integer... ProfileID) 
		{
			AnyBalanceProvider prov;	
			JSONObject response=null;
			URLsToUpdate=new ArrayList<String>();
			ProvidersNeedToUpdate=new ArrayList<String>();
			try
			{
				String providers="";
				File dir=new File(UpdateService.getProvidersDir(mContext));
				// If the directory is missing, the single empty name fails the "ab-" test, so no
				// provider is listed and the method returns early.
				String[] list={""};
				if (dir.exists()) list=dir.list();
				for(int i=0;i<list.length;i++)
				{
					String curr=list[i];
					if (curr!=null)
						if (curr.contains("ab-"))
						{
							prov=new AnyBalanceProvider(curr,0);
							// Builds comma-separated JSON members: providers x at version 3 and y
							// at version 5 give "x":3,"y":5, and the trailing comma is cut below.
							providers+=("\""+prov.m_textid+"\":"+prov.m_version+",");
						}
				}
				// no AnyBalance provider installed: nothing to ask the server, all are up to date
				if (providers.length()==0) return null;
				providers=providers.substring(0,providers.length()-1);	
				HashMap<String,String> params=new HashMap<String, String>();
				String id=DeviceIdFactory.getDeviceId(mContext);
				
				Time t=new Time();
				t.setToNow();		
				// Day/month/year with day and month zero-padded; Time counts months from zero,
				// hence the +1, and the hash changes with each day.
				String date=String.format("%02d/%02d/%02d",t.monthDay,t.month+1,t.year);
				String auth="YOUR_AUTH_SALT"+date;
				auth=ProvidersCatalogActivity.md5(auth);
				
				String data="{\"p\":{"+providers+"},\"a\":\""+id+"\"}";
				params.put("data", data);
				// The "auth" parameter carries the device id, while the md5 value goes in "pauth".
				params.put("auth", id);
				params.put("pid", "YOUR_PARTNER_ID");
				params.put("pauth", auth);

				// POSTs to the server named in preferences plus "/update.php", using the default
				// server when none is stored.
				String s=new deprecated_HttpHelper().performPost(UpdateService.DefaultSharedPreferences.getString(PreferencesKeys.PREFS_PROVIDERS_SERVER, "http://anybalance.ru")+"/update.php", params);	
				response=new JSONObject(s);				
			}
			catch(Exception e){e.printStackTrace();}
			try
			{
				// A failed request leaves response null; the NullPointerException is caught and
				// counted as a failure, as is a reply whose "a" is false or missing.
				if (!response.optBoolean("a"))
				{
					Failed=true;
					return null;
				}
			}catch(Exception e){e.printStackTrace();Failed=true;return null;}
			// An error part way through the loop sets Failed but keeps the providers already
			// counted, so the dialog can still list them.
			try
			{
				// Each key of "p" is a provider id mapped to an object with the offered version
				// "fv" and a download "url"; each provider gets hasUpdate_<id> set to 1 and its
				// offered version saved under hasUpdateVer_<id>.
				JSONObject p=response.getJSONObject("p");
				Iterator<?> it=p.keys();
				if (it.hasNext())
				{
					while (it.hasNext())
					{
						NeedToUpdateCount++;
						String name=(String) it.next();
						JSONObject o=(JSONObject) p.opt(name);
						String fv=o.opt("fv").toString();
						String url=o.opt("url").toString();
						URLsToUpdate.add(url);
						ProvidersNeedToUpdate.add(name);
						SharedPreferences.Editor ed=UpdateService.DefaultSharedPreferences.edit();
						ed.putInt("hasUpdate_"+name, 1);
						ed.putString("hasUpdateVer_"+name, fv);
						ed.commit();						
					}
				}
				return null;
			}
			catch(Exception e){Failed=true;return null;}
		}

		@Override
		protected void onPostExecute(Void result) 
		{			
			try
			{
				if (NeedToUpdateCount>0)
				{
					// Notification id 7799 is the same one that both dialog buttons cancel.
					UpdateService.AddNotif(mContext, mContext.getString(R.string.main_activity_providers_need_tp_update), mContext.getString(R.string.app_name), mContext.getString(R.string.main_activity_providers_need_tp_update), true, null, 7799);
					String s="";
					AnyBalanceProvider p;
					for(String curr:ProvidersNeedToUpdate)
					{
						p=new AnyBalanceProvider(curr, 0);
						s+=p.m_name+" v"+p.getFullVersion()+"->v"+UpdateService.DefaultSharedPreferences.getString("hasUpdateVer_" + curr, "")+"\n";
					}
					AlertDialog.Builder UpdateDialog=new AlertDialog.Builder(mContext)
					      .setCancelable(false)
					      .setIcon(R.drawable.icon)
					      .setTitle(R.string.app_name)
					      .setMessage("Необходимо обновить "+NeedToUpdateCount+" провайдера(ов):\n\n"+s+"\nОбновить сейчас?")
					      .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() 
					      {
						
								public void onClick(DialogInterface arg0, int arg1) 
								{
									int i=0;
									for(String CurrentUrl:URLsToUpdate)
									{																			
										CurrentUrl=CurrentUrl.toString();
										// i walks ProvidersNeedToUpdate in step with URLsToUpdate,
										// clearing each provider's flag before its download
										// starts.
										UpdateService.DefaultSharedPreferences.edit().putInt("hasUpdate_"+ProvidersNeedToUpdate.get(i++), 0).commit();
										new ProvidersCatalogActivityDownloadFileAsynkTask(mContext, CurrentUrl, true);
									}
									UpdateService.mNotificationManager.cancel(7799);
								}
							})
					      .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() 
					      {					
								public void onClick(DialogInterface arg0, int arg1) 
								{
									UpdateService.mNotificationManager.cancel(7799);
								}
							});					
					UpdateDialog.show();					
				}
				else
				{
					// Failed picks the problem message over the up-to-date one, and checks run in
					// the background show no toast at all.
					if (!inBackground)
						Toast.makeText(mContext, Failed?R.string.problem_reading_url:R.string.main_activity_providers_uptodate, Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e){e.printStackTrace();}
		}
	}
}
