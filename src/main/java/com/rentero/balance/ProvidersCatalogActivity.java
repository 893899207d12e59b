/*
 * Shows the provider catalog from the server named in PREFS_PROVIDERS_SERVER and starts a download
 * for the row the user taps. onCreate launches LoadCatalogTask, which posts a device-id request
 * off the main thread and turns the p object of the JSON answer into title, sub and url rows.
 * onPostExecute stores them in mItems and shows them, or shows a toast when loading gave null.
 */
package com.rentero.balance;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.rentero.balance.anybalance.AnyBalanceProvider;
import com.rentero.balance.anybalance.DeviceIdFactory;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ProvidersCatalogActivity extends SherlockListActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Rows of the loaded catalog, each with title, sub and url keys; set just before the adapter,
	 * so list positions map one to one onto it.
	 */
	ArrayList<HashMap<String,String>> mItems;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.menu_providers_catalogue);
		UpdateService.init(this);
		getListView().setOnItemClickListener(this);
		new LoadCatalogTask().execute();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		new ProvidersCatalogActivityDownloadFileAsynkTask(this, mItems.get(position).get("url"), false);
	}

	static String md5(String s)
	{
		try
		{
			StringBuilder sb=new StringBuilder();
			// Lowercase hex, two digits per byte: OR-ing 0x100 forces three hex digits whose
			// leading 1 is dropped, so byte 0x0A gives "10a" then "0a", and byte -1 gives "1ff"
			// then "ff". Any failure returns an empty string.
			for (byte b:MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(Integer.toHexString((b&0xff)|0x100).substring(1));
			return sb.toString();
		}catch(Exception e){e.printStackTrace();return "";}
	}

	class LoadCatalogTask extends AsyncTask<Void,Void,ArrayList<HashMap<String,String>>>
	{
		@Override
		protected ArrayList<HashMap<String,String>> doInBackground(Void... v)
		{
			try
			{
				String id=DeviceIdFactory.getDeviceId(ProvidersCatalogActivity.this);
				Time t=new Time();
				t.setToNow();
				// Day/month/year with the zero-based Time.month moved up by one, so day 5 of March
				// gives 05/03/ followed by the full year.
				String date=String.format("%02d/%02d/%02d",t.monthDay,t.month+1,t.year);
				HashMap<String,String> params=new HashMap<String, String>();
				params.put("data", "{\"a\":\""+id+"\"}");
				params.put("auth", id);
				params.put("pid", "YOUR_PARTNER_ID");
				params.put("pauth", md5("YOUR_AUTH_SALT"+date));
				String server=UpdateService.DefaultSharedPreferences.getString(PreferencesKeys.PREFS_PROVIDERS_SERVER, "http://anybalance.ru");
				JSONObject response=new JSONObject(new deprecated_HttpHelper().performPost(server+"/catalog.php", params));
				// An answer whose a flag is false or missing yields null, the same as any
				// exception, and onPostExecute reports that with a toast.
				if (!response.optBoolean("a")) return null;
				JSONObject p=response.getJSONObject("p");
				ArrayList<HashMap<String,String>> items=new ArrayList<HashMap<String,String>>();
				Iterator<?> it=p.keys();
				while (it.hasNext())
				{
					String textid=(String) it.next();
					JSONObject o=p.getJSONObject(textid);
					// The subtitle is the text id, plus the installed version when a local
					// manifest for that id exists; a missing manifest leaves m_name empty, and an
					// unreadable one is only logged, so the row still appears.
					String sub=textid;
					try
					{
						AnyBalanceProvider prov=new AnyBalanceProvider(textid, 0);
						if (!TextUtils.isEmpty(prov.m_name)) sub+=", установлен v"+prov.getFullVersion();
					}catch(Exception e){e.printStackTrace();}
					HashMap<String,String> item=new HashMap<String, String>();
					item.put("title", o.optString("name")+" v"+o.optString("fv"));
					item.put("sub", sub);
					item.put("url", o.optString("url"));
					items.add(item);
				}
				return items;
			}catch(Exception e){e.printStackTrace();return null;}
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> items)
		{
			if (items==null)
			{
				Toast.makeText(ProvidersCatalogActivity.this, R.string.problem_reading_url, Toast.LENGTH_LONG).show();
				return;
			}
			mItems=items;
			setListAdapter(new SimpleAdapter(ProvidersCatalogActivity.this, items, android.R.layout.simple_list_item_2,
					new String[]{"title","sub"}, new int[]{android.R.id.text1, android.R.id.text2}));
		}
	}
}
