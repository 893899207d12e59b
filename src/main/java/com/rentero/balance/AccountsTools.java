/*
 * Backs up, restores, clears and deletes per-account data, which is kept in a SharedPreferences
 * file named after the account id and in SQLite history databases named "<id>_<counter key>" (or
 * "<id>_<index>" for providers whose profile lacks "ab-"). A backup copies the preferences XML to
 * external storage and writes each numeric counter's history rows to a sibling "(key).db" text
 * file of Sqlite elements. A restore reads that preferences file back first and only then
 * re-inserts the rows, because the restored profile decides which counters exist. It also has
 * value-formatting, bitmap-downscaling and network-type helpers.
 */
package com.rentero.balance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.bugsense.trace.BugSenseHandler;
import com.rentero.balance.anybalance.AnyBalanceProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AccountsTools {
	/**
	 * Builds a JSON object with one entry per preference name the provider declares: the stored
	 * value as a string, or "" when the key is absent. If anything throws, the entries added so
	 * far are still returned.
	 */
	String getProviderPreferences(AnyBalanceProvider provider, SharedPreferences prefs) {
		org.json.JSONObject preferences = new org.json.JSONObject();
		try {
			Set<String> set = provider.getPreferenceNames();
			Iterator<String> it = set.iterator();
			while(it.hasNext()) { 
				String curr = it.next();
				preferences.put(curr, prefs.contains(curr) ? String.valueOf(prefs.getAll().get(curr)) : "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return preferences.toString();
	}
	/**
	 * Normalises a money-like string to two decimals: "1 234,5 руб." becomes "1 234.5 руб.", then
	 * "1234.5", then "1234.50". If parsing fails, the stripped text is returned rather than the
	 * input, e.g. "1.234,5" comes back as "1.234.5"; a null input comes back as null.
	 */
	public String finalizeFloat(String input) {
		try {
			input = input.replaceAll(",", ".");
			input = input.replaceAll("[^0123456789.-]", "");
			float tmp = Float.valueOf(input);
			input = String.format(Locale.US, "%.02f", tmp);
		} catch (Exception e) {}
		return input;
	}
	/**
	 * "???" marks a missing value. The counter-prefixed key is tried first, then the key with the
	 * balance suffix, and only a found value is passed to validate.
	 */
	public String getCounterValue(SharedPreferences sharedPreferences, AnyBalanceProvider.CounterInfo ci, boolean DontClearSufAndPref) {
		String val = sharedPreferences.getString(PreferencesKeys.PREFS_COUNTER_PREFIX + ci.key, "???");
		if (val.equals("???"))
			val = sharedPreferences.getString(ci.key + PreferencesKeys.PREFS_BALANCE, "???");
		if (!val.equals("???"))
			val = AnyBalanceProvider.CounterInfo.validate(sharedPreferences, ci,val, false,DontClearSufAndPref);
		return val;
	}
	/**
	 * Decodes the file twice: once for its size only, then with a power-of-two sample size that
	 * brings its longer side near ScaledPixels dp. Returns null if decoding fails.
	 */
	public Bitmap scaleBitmap(Context context, File f, int ScaledPixels, boolean low) {
		Bitmap bmp = null;
		FileInputStream fis = null;
		try {
			final float D = context.getResources().getDisplayMetrics().density;
			final int IMAGE_MAX_SIZE = (int) (ScaledPixels * D);

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			if(low)
				o.inPreferredConfig = Bitmap.Config.ARGB_4444;
			fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// scale is 2 raised to round(log2(longest side / limit)). With 64 dp at density 2 the
			// limit is 128 px, so a 1000 px image gives log2(7.81) = 2.97, rounded to 3, scale 8,
			// 125 px. Because of rounding a 300 px image gets scale 2 and 150 px, slightly above
			// the limit.
			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(IMAGE_MAX_SIZE
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inPurgeable = true; 
			o2.inSampleSize = scale;
			if(low)
				o2.inPreferredConfig = Bitmap.Config.ARGB_4444;
			fis = new FileInputStream(f);
			bmp = BitmapFactory.decodeStream(fis, null, o2);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bmp;
	}
	/**
	 * Resets an account's history without removing the account: its databases are deleted and its
	 * expense, income and change totals are set to zero, while other settings stay. All errors are
	 * swallowed, so a failure also skips the final widget refresh.
	 */
	void clearAccount(Context context, String profileID) {
		try {		
			SharedPreferences mSharedPreferences = context.getSharedPreferences(profileID, Context.MODE_PRIVATE);
			String profile = mSharedPreferences.getString(PreferencesKeys.PREFS_PROFILE, "null");
			if(profile.contains("ab-"))
			{ 
				SharedPreferences.Editor mEditor = mSharedPreferences.edit();
				AnyBalanceProvider prov = new AnyBalanceProvider(profile, 0);
				List<AnyBalanceProvider.CounterInfo> counters = prov.getCountersOrder();
				for(int i=0;i<counters.size();i++)
				{
					AnyBalanceProvider.CounterInfo ci = counters.get(i);
					try{
						// Numeric counters lose their database file, its journal and their stored
						// statistics. The tariff key and the configured flag are removed inside
						// the loop, so they go as soon as any numeric counter is met.
						if(ci.isNumericInEssence()) {
							context.getDatabasePath(profileID+"_"+ci.key).delete();
							context.deleteDatabase(profileID+"_"+ci.key);
							new File(context.getDatabasePath(profileID+"_"+ci.key)+"-journal").delete();
							mEditor.putFloat(ci.key + PreferencesKeys.PREFS_BALANCE_CURRENT_CHANGE, 0)
							.putFloat(ci.key + PreferencesKeys.PREFS_BALANCE_DAY_EXPENSE, 0)
							.putFloat(ci.key + PreferencesKeys.PREFS_BALANCE_DAY_INCOME, 0)
							.putFloat(ci.key + PreferencesKeys.PREFS_BALANCE_MONTH_EXPENSE, 0)
							.putFloat(ci.key + PreferencesKeys.PREFS_BALANCE_MONTH_INCOME, 0)
							.putFloat(ci.key + PreferencesKeys.PREFS_BALANCE_ALL_EXPENSE, 0)
							.putFloat(ci.key + PreferencesKeys.PREFS_BALANCE_ALL_INCOME, 0)
							.remove(ci.key + PreferencesKeys.PREFS_PREV_BALANCE)
							.remove(ci.key + PreferencesKeys.PREFS_BALANCE)
							.remove(PreferencesKeys.PREFS_COUNTER_PREFIX + "__tariff")
							.remove(PreferencesKeys.IsAccountAlreadyConfigured);
						} else {						
							// Non-numeric counters only have their stored value removed.
							mEditor.remove(PreferencesKeys.PREFS_COUNTER_PREFIX + ci.key);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Slots counter0 to counter9 are set to "--auto--" and committed together with all
				// the removals above.
				for(int j=0;j<10;j++) mEditor.putString("counter"+j, "--auto--");
				mEditor.commit();
			}
			else
			{
				// Providers without "ab-" index their databases by balance position, not by key,
				// and here the previous balance is stored as the string "null" instead of being
				// removed.
				String[] values = new deprecated_JSProvidersAPI(context, profile).getProviderBalances(profile);
				for(int o=0;values!=null && o<values.length;o++) {
					String key = values[o];
					File db = context.getDatabasePath(profileID + "_" + o);
					db.delete();			
					SharedPreferences.Editor pr = context.getSharedPreferences(profileID, Context.MODE_PRIVATE).edit();
					pr.putFloat(key + PreferencesKeys.PREFS_BALANCE_DAY_EXPENSE, 0)
					.putFloat(key + PreferencesKeys.PREFS_BALANCE_DAY_INCOME, 0)
					.putFloat(key + PreferencesKeys.PREFS_BALANCE_MONTH_EXPENSE, 0)
					.putFloat(key + PreferencesKeys.PREFS_BALANCE_MONTH_INCOME, 0)
					.putFloat(key + PreferencesKeys.PREFS_BALANCE_ALL_EXPENSE, 0)
					.putFloat(key + PreferencesKeys.PREFS_BALANCE_ALL_INCOME, 0)
					.putString(key + PreferencesKeys.PREFS_PREV_BALANCE, "null");				
					pr.commit();
				}
			}

			// и всем окошкам рассказать о том что мы сделали
			UpdateService.updateListAndWidgets();

		} catch(Exception e) {}
	}

	@SuppressWarnings("deprecation")
	boolean restoreAccount(Context context, final String file, int acc_id) {
		boolean state = restoreUserPrefs(context, file, acc_id);
		if (state) {
			SQLiteDatabase db = null;
			SharedPreferences currentPrefs = context.getSharedPreferences(acc_id+"", Context.MODE_PRIVATE);
			try {
				String profile = currentPrefs.getString(PreferencesKeys.PREFS_PROFILE, "");				
				if(profile.contains("ab-"))
				{ 				
					AnyBalanceProvider prov = new AnyBalanceProvider(profile, 0);
					List<AnyBalanceProvider.CounterInfo> counters = prov.getCountersOrder();
					for(AnyBalanceProvider.CounterInfo ci : counters) {
						try{  
							if(ci.isNumericInEssence()) {
								// One database is open at a time: the previous counter's is closed
								// before the next one opens, and the last is closed in finally.
								if(db!=null) db.close();
								db = new DbOpenHelper(context, acc_id, ci.key).getWritableDatabase();
								ContentValues cv = new ContentValues();						
								InputStream is = null;
								XmlPullParser parser=null;
								InputStreamReader xmlStream =null;
								XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
								factory.setNamespaceAware(true);
								parser = factory.newPullParser();
								// Follows the naming that backupAccount uses: "Name_5.xml" leads
								// to "Name_5(key).db" for each counter.
								String xmlPath = file.replace(".xml", "("+ci.key+").db");
								File xmlFile = new File(xmlPath);
								is = new FileInputStream(xmlFile);
								xmlStream = new InputStreamReader(is); 
								parser.setInput(xmlStream);
								while(parser.getEventType() != XmlPullParser.END_DOCUMENT) {								
									// Attributes are read by position, in the order readDb writes
									// them: id, year, month, day, hour, minute, second, balance,
									// cc, upd_type. Renaming them has no effect, but reordering
									// them in readDb would corrupt the restore. The ContentValues
									// object is reused, so each row overwrites the keys of the one
									// before.
									if((parser.getEventType() == XmlPullParser.START_TAG) && parser.getName().equals("Sqlite")){
										try{
											cv.put("_id", parser.getAttributeValue(0));	
											cv.put("year", parser.getAttributeValue(1));	
											cv.put("month", parser.getAttributeValue(2));	
											cv.put("day", parser.getAttributeValue(3));	
											cv.put("hour", parser.getAttributeValue(4));	
											cv.put("minute", parser.getAttributeValue(5));	
											cv.put("second", parser.getAttributeValue(6));	
											cv.put("balance", parser.getAttributeValue(7));
											cv.put("current_change", parser.getAttributeValue(8));
											// Has its own try, so a failure reading the tenth
											// attribute does not drop the row.
											try {cv.put("update_type", parser.getAttributeValue(9));} catch (Exception e) {e.printStackTrace();}
											db.insert(DbOpenHelper.TABLE_NAME,null,cv);	
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									parser.next();
								}
								is.close();
								xmlStream.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if(db!=null) db.close();
			}
		}
		return state;
	}
	/**
	 * Runs on a new thread and returns at once. Nothing is written unless external storage is
	 * mounted, and exceptions are reported rather than thrown.
	 */
	void backupAccount(Context context, final String ProfileID) {	
		// запустить в отдельном потоке
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String PrefsPath = UpdateService.getSharedPreferencesDir(context);
					String BackupPath = Environment.getExternalStorageDirectory().toString() + "/AcmeApps/Balance widget/Backup/";
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						new File(BackupPath).mkdirs();

						// сохранить настройки
						SharedPreferences currentPrefs = context.getSharedPreferences(ProfileID, Context.MODE_PRIVATE);
						String ProfileName = currentPrefs.getString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, "");
						// Drops every character except Cyrillic and Latin letters, digits,
						// underscore, space and dot, so a name "My/Phone" with id 5 gives
						// "MyPhone_5".
						String PrefsBackupFile = (ProfileName + "_" + ProfileID).replaceAll("[^А-Яа-яA-Za-z0-9_ .]","");
						copyfile(PrefsPath + ProfileID + ".xml", BackupPath + PrefsBackupFile + ".xml");

						// сохранить базу баланса
						String profile = currentPrefs.getString(PreferencesKeys.PREFS_PROFILE, "");
						if(profile.contains("ab-"))
						{
							AnyBalanceProvider prov = new AnyBalanceProvider(profile, 0);
							List<AnyBalanceProvider.CounterInfo> counters = prov.getCountersOrder();
							for(AnyBalanceProvider.CounterInfo ci : counters) {								
								// Only numeric counters that already have a stored balance get a
								// history file. The old file is deleted first because readDb
								// appends to it.
								if(ci.isNumericInEssence() && !currentPrefs.getString(ci.key + PreferencesKeys.PREFS_BALANCE, "?").equals("?")) {
									String DbBackupFile = BackupPath + PrefsBackupFile + "(" + ci.key + ")";
									new File(DbBackupFile + ".db").delete();
									readDb(context, DbBackupFile, ProfileID, ci.key);
								}
							}
						}
						UpdateService.showToastInMainThread("Аккаунт "+PrefsBackupFile+"\nсохранен в папку "+BackupPath);
					}
				} catch (Exception e) {
					BugSenseHandler.sendException(e);
				}
			}
		});
		thr.start();
	}
	/**
	 * Writes every row of the counter's table as one self-closing Sqlite line appended to
	 * "<DbBackupFile>.db". The file is reopened for each row, and the database and cursor are
	 * closed even on error.
	 */
	void readDb(Context context, String DbBackupFile, String acc_id, String counterKey) {
		DbOpenHelper dbOpenHelper = new DbOpenHelper(context, Integer.valueOf(acc_id), counterKey);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		Cursor cursor = db.query(DbOpenHelper.TABLE_NAME, null, null, null, null, null, null);
		String xml = "";
		try {
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				long year  = cursor.getLong(cursor.getColumnIndex("year"));
				long month  = cursor.getLong(cursor.getColumnIndex("month"));
				long day = cursor.getLong(cursor.getColumnIndex("day")); 
				long hour = cursor.getLong(cursor.getColumnIndex("hour"));
				long minute = cursor.getLong(cursor.getColumnIndex("minute"));
				long second = cursor.getLong(cursor.getColumnIndex("second"));
				long updType = cursor.getLong(cursor.getColumnIndex("update_type"));
				String balance = cursor.getString(cursor.getColumnIndex("balance"));
				String cc = cursor.getString(cursor.getColumnIndex("current_change"));				
				xml = String.format("<Sqlite id=\"%d\" year=\"%d\" month=\"%d\" day=\"%d\" hour=\"%d\" minute=\"%d\" second=\"%d\" balance=\"%s\" cc=\"%s\" upd_type=\"%d\"/>",id,year,month,day,hour,minute,second,balance,cc,updType);
				appendXml(DbBackupFile+".db",xml);
			} 
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		} finally	{
			db.close();
			cursor.close();
		}
	}
	/**
	 * The whole removal sequence runs twice, and each pass catches its own errors. An exception in
	 * the first pass skips that pass's remaining steps, and the second pass tries again. Once the
	 * preferences have been cleared, the profile reads as "null" on the second pass.
	 */
	void deleteAccount(Context context, String profileID) {
		for (int repeat = 2; repeat > 0; repeat--) {
			try {
				SharedPreferences sharedPreferences = context.getSharedPreferences(profileID, Context.MODE_PRIVATE);
				String profile =  sharedPreferences.getString(PreferencesKeys.PREFS_PROFILE, "null");
				if(profile.contains("ab-"))
				{ 		
					AnyBalanceProvider prov = new AnyBalanceProvider(profile, 0);
					List<AnyBalanceProvider.CounterInfo> counters = prov.getCountersOrder();
					for(int i=0;i<counters.size();i++)
					{
						AnyBalanceProvider.CounterInfo ci = counters.get(i);
						try{
							File db = context.getDatabasePath(profileID+"_"+ci.key);
							db.delete();
							context.deleteDatabase(profileID+"_"+ci.key);
							new File(context.getDatabasePath(profileID+"_"+ci.key)+"-journal").delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}  
				}
				else
				{
					// старый проивайдер
					String[] values = new deprecated_JSProvidersAPI(context, profile).getProviderBalances(profile);
					if(values!=null) {
						for(int o=0; o<values.length; o++){
							try {
								File db = context.getDatabasePath(profileID + "_" + o);
								db.delete();
								context.deleteDatabase(profileID + "_" + o);
								new File(context.getDatabasePath(profileID + "_" + o)+"-journal").delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// удаляем все sharedpref-ы
				context.getSharedPreferences(profileID, Context.MODE_PRIVATE).edit().clear().commit();
				
				// и файл поверх них
				File prefs_file = new File(UpdateService.getSharedPreferencesDir(context) + profileID + ".xml");
				prefs_file.delete();
				
				// удаляем файл кривых ошибок
				File errFile = new File(context.getApplicationInfo().dataDir+"/ErrorLog/"+profileID+".txt");
				errFile.delete();
				
				File logFile = new File(context.getApplicationInfo().dataDir+"/providers_logs/"+profileID+".txt");
				logFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Copies in 1 KB chunks. Failures are reported, not thrown, so the caller cannot tell a
	 * partial copy from a full one.
	 */
	private void copyfile(String srFile, String dtFile){		
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);
			OutputStream out = new FileOutputStream(f2);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
		}
		catch(Exception ex) {
			BugSenseHandler.sendException(ex);
		}
	}
	/**
	 * Creates the file if needed, then opens it in append mode and adds the text followed by a
	 * line break.
	 */
	public void appendXml(String filname, String text)
	{         
		File logFile = new File(filname);
		if(!logFile.exists())
		{
			try
			{
				logFile.createNewFile();
			} 
			catch(IOException e)
			{			
				BugSenseHandler.sendException(e);
			}
		}
		try
		{		
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
			buf.append(text);
			buf.newLine();
			buf.close();
		}
		catch(Exception e)
		{
			BugSenseHandler.sendException(e);
		}
	} 
	/**
	 * XORs every byte with 0x12 and decodes the result with the platform default charset. The same
	 * call reverses the transform on the original bytes.
	 */
	public String XOR(byte[] input) {
		byte[] output = new byte[input.length];
		for(int i=0;i<input.length;i++)
			output[i] = (byte) (input[i] ^ 0x12);
		return new String(output);
	}
	/**
	 * Returns false when there is no active network, because the null NetworkInfo throws inside
	 * the try.
	 */
	public boolean isInternet(Context context) {
		boolean connection = false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivity.getActiveNetworkInfo();
			connection = ni.isAvailable();
		}
		catch(Exception ex){}
		return connection;
	}
	/**
	 * True only when the active network's type name is WIFI or WIMAX, in any case. It is false
	 * when there is no network.
	 */
	public boolean isWifiOrWimax(Context context) {
		boolean connection = false;
		try {        	
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (!"WIFI".equalsIgnoreCase(info.getTypeName()) && !"WIMAX".equalsIgnoreCase(info.getTypeName())) return false;
			else connection = true;
		}
		catch(Exception ex){} 
    	return connection;

    }
	/**
	 * True only for a MOBILE active network. The equalsIgnoreCase test already covers the
	 * lower-case form.
	 */
	public boolean isAPN(Context context) {
		boolean connection = false;
		try {        	
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			String networkType = info.getTypeName();
            if (!"MOBILE".equalsIgnoreCase(networkType) && !"mobile".equals(networkType)) return false;
            else connection = true;
		}
		catch(Exception ex){} 
		return connection; 
	}
	@SuppressLint("NewApi")
	public boolean restoreUserPrefs(Context context, String BackupFile, int mAppWidgetId) {
		boolean ret = false;
		File backupFile = new File(BackupFile);
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences(String.valueOf(mAppWidgetId), Context.MODE_PRIVATE).edit();
			InputStream inputStream = new FileInputStream(backupFile);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(inputStream);
			inputStream.close();
			Element root = doc.getDocumentElement();
			for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) child;
					String type = element.getNodeName();
					String name = element.getAttribute("name");
					if (type.equals("string")) {
						String value = element.getTextContent();
						editor.putString(name, value); // add these values around
						// When the Profile entry names a provider folder that does not exist, the
						// method returns false before commit, so none of the parsed values are
						// saved. A dialog is requested only for "ab-" providers.
						if(TextUtils.equals(name, "Profile"))
						{			
							File prov_dir = new File(UpdateService.getProvidersDir(context) + value);
							if(!prov_dir.exists())
							{
								if(value.contains("ab-"))
									UpdateService.showDialogInMainThread(value); 
								editor.clear(); 
								return false;
							}
						}
					}
					else if (type.equals("boolean")) editor.putBoolean(name, element.getAttribute("value").equals("true"));
					else if (type.equals("float")) {
						String value = element.getAttribute("value");
						editor.putFloat(name, Float.valueOf(value));
					}
					else if (type.equals("int")) {
						String value = element.getAttribute("value");
						int i = Integer.valueOf(value);
						editor.putInt(name, i);
					}
					else if (type.equals("long")) {
						String value = element.getAttribute("value");
						editor.putLong(name, Long.valueOf(value));
					}
				}
			ret = true;
			editor.commit();
		}
		catch (Exception e) {
			BugSenseHandler.sendException(e);
		}
		return ret;
	}
	/**
	 * Shows a modal dialog that cannot be dismissed without a button. "Yes" opens the providers
	 * catalog, and "No" only closes the dialog.
	 */
	void restoreTryingToRestroeAccWithoutProvider(final Context context, final String prov)
	{
		AlertDialog.Builder UpdateDialog = new AlertDialog.Builder(context);
		UpdateDialog.setCancelable(false);
		UpdateDialog.setTitle(R.string.app_name);
		UpdateDialog.setIcon(R.drawable.icon);
		UpdateDialog.setMessage("Вы пытаетесь восстановить аккаунт, при этом провайдер "+prov+" не установлен.\n" +
				"Вы хотите установить его сейчас, необходимо подключение к интернету!");
		UpdateDialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {  
				context.startActivity(new Intent(context, ProvidersCatalogActivity.class));
			}
		});
		UpdateDialog.setNegativeButton("Нет", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) { 
			}
		});
		UpdateDialog.show();
	}
}
