/*
 * Acts as the bridge a provider script calls while fetching one profile's balance. The constructor
 * loads that profile's credentials from its own preferences file, most perform methods pass HTTP
 * requests to a helper, and the Set methods write results back. SetBalance is the main success
 * path: it normalises the value through FinalizeFloat and rotates the previous and current balance
 * keys. OnUpdateOK then appends a history row and recomputes day, month and all-time totals, and
 * SetNotifications may post notices. SetError and Log append to a per-profile log file, while
 * SetResponse overwrites a separate per-profile response dump.
 */
package com.rentero.balance;

import static com.rentero.balance.PreferencesKeys.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.bugsense.trace.BugSenseHandler;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class deprecated_JSAPI 
{
		String[] balancesArray;
		Context mContext;
	    /**
	     * Returned to scripts by GetAPIVersion.
	     */
	    int Version = 2;
	    
	    SharedPreferences prefs;
	    /**
	     * Names both the preferences file and the two per-profile text files, so an instance works
	     * on exactly one profile.
	     */
	    protected int mProfileID = 0;
	    
	    String response = "";
	    
	    deprecated_HttpHelper mHttpHelper;
	 
	    String Login = "";
	    String Pass = "";
	    String Digits = "";
	    boolean IsCorp = false;
	    String region = "";
	    
	    boolean IsBalanceFound = false;
	    
	    /**
	     * SetBalance measures elapsed seconds from this moment, so the figure covers everything
	     * since construction.
	     */
	    long BeginOperationTime = 0;
	    
	    public deprecated_JSAPI(Context context, int ProfileID)
	    {
	        BeginOperationTime = System.currentTimeMillis();
	        mContext = context;
	        
	        mHttpHelper = new deprecated_HttpHelper();
	        mProfileID = ProfileID;
	        
	        // Each profile has its own preferences file named by its numeric ID, e.g. profile 3
	        // uses the file "3".
	        prefs = mContext.getSharedPreferences(String.valueOf(mProfileID), Context.MODE_PRIVATE);
	        
	        // Values are copied once here; later changes to the preferences are not seen by this
	        // instance.
	        Login = prefs.getString(PREFS_LOGIN, "");
	        Pass = prefs.getString(PREFS_PASS, "");
	        Digits = prefs.getString(PREFS_BANK_DIGITS, "");
	        IsCorp = prefs.getBoolean(PREFS_MOBILE_IS_CORPORATE, false);
	        region = prefs.getString(PREFS_REGION, "");
	    }
	    
	    public String performGet(String url)
	    {
	        return mHttpHelper.performGet(url);
	    }
	    
	    public String performGetWithAddonHeaders(String url, String user, String pass, Map<String, String> additionalHeaders)
	    {
	        return mHttpHelper.performGet(url, user, pass, additionalHeaders);
	    }
	    
	    public String performPost(String url, Map<String, String> params)
	    {
	        // Any exception from the helper is printed and swallowed, so the caller gets "" on
	        // failure.
	        String ret = "";
	        
	        try
	        {
	            ret = mHttpHelper.performPost(url, params);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        return ret;
	    }
	    
	    public String performPostWithAddonHeaders(String url, String user, String pass, Map<String, String> additionalHeaders, Map<String, String> params)
	    {
	        // Same failure handling as performPost: an exception leaves the empty string.
	        String ret = "";

	        try
	        {
	            ret = mHttpHelper.performPost(url, user, pass, additionalHeaders, params);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        return ret;
	    }
	    
	    public String performPost2(String url, NativeObject object)
	    {
	        String ret = "";
	        
	        return ret;
	    }
	    
	    public String performPost2(String url, String user, String pass, NativeObject _addonHeader, NativeObject _postParams)
	    {
	        String ret = "";
	        Map<String, String> addParams = new HashMap<String, String>();
	        Map<String, String> addonHeader = new HashMap<String, String>();
	        
	        try
	        {
	            ret = mHttpHelper.performPost(url, user, pass, addonHeader, addParams);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        return ret;
	    }
	    
	    public String GetLogin(boolean Encode)
	    {
	        // With Encode set, returns the percent-encoded login for use in a URL or form body; an
	        // encoding failure falls back to the raw value.
	        if (Encode)
	        {
	            try
	            {
	                // Encodes a copy: the stored login stays as it is for the next call.
	                return Uri.encode(Login);
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }
	        }
	        
	        return Login;
	    }
	    
	    public String GetPass(boolean Encode)
	    {
	        if (Encode)
	        {
	            try
	            {
	                // Same as GetLogin: the stored password stays as it is.
	                return Uri.encode(Pass);
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }
	        }
	        
	        return Pass;
	    }
	    
	    public String GetCardDigits()
	    {
	        return Digits;
	    }
	    
	    public boolean GetIsCorp()
	    {
	        return IsCorp;
	    }
	    
	    public String GetRegion()
	    {
	        return region;
	    }
	    
	    public int GetAPIVersion()
	    {
	        return Version;
	    }
	
	
	    public void SetError(String ErrorDescription)
	    {
	        try
	        {
	            // Status icon and debug text are committed in two separate edits before the
	            // message is appended to the log file; any failure goes to BugSense and not to the
	            // caller.
	            prefs.edit().putInt(PREFS_STATUS_ICON, UPDATE_STATUS_ERROR).commit();
	            prefs.edit().putString(PREFS_UPDATE_DEBUGINFO, ErrorDescription).commit();
	
	            WriteLogToFile("Error: " + ErrorDescription + "\n");
	        }
	        catch (Exception e)
	        {
	            BugSenseHandler.sendException(e);
	        }
	    }
	    
	    public void Log(String LogString)
	    {
	        try
	        {
	            WriteLogToFile(LogString + "\n");
	        }
	        catch (Exception e)
	        {
	            BugSenseHandler.sendException(e);
	        }
	    }
	    
	    public void SetTarif(String Tarif)
	    {
	        prefs.edit().putString(PREFS_USER_TARIF, Tarif).commit();
	    }
	    
	    public void SetAccount(String Account)
	    {
	        prefs.edit().putString(PREFS_USER_ACCOUNT, Account).commit();
	    }
	    
	    public void SetUser(String User)
	    {
	        // The stored name goes through CapitalFirstLetters, so it keeps that method's trailing
	        // space.
	        prefs.edit().putString(PREFS_USER_NAME, CapitalFirstLetters(User)).commit();
	    }
	    
	    /**
	     * Trims, collapses runs of whitespace to one space, lowercases, then upper-cases each word's
	     * first letter and appends a trailing space: "IVAN  PETROV" gives "Ivan Petrov ".
	     */
	    public  String CapitalFirstLetters(String string)
	    {
	        String wordCapital = "";
	        // A null argument throws here, outside the try, so the exception reaches the caller.
	        String s = string.trim().replaceAll("[\\s]{2,}", " ");
	
	        try
	        {
	            String[] wordSplit = s.toLowerCase(Locale.US).split(" ");
	
	            for(int i = 0; i < wordSplit.length; i++)
	            {
	                // An empty name makes substring(0, 1) throw, and the catch returns it as it is.
	                wordCapital += wordSplit[i].substring(0, 1).toUpperCase(Locale.US) + wordSplit[i].substring(1) + " ";
	            }
	        }
	        catch (Exception ignored) {return s;}
	
	        return wordCapital;
	    }
	    
	    /**
	     * Appends one history row to the database for this profile and balance index, then totals
	     * the stored per-update changes for today, this month and all time. Totals go onto the
	     * editor passed in and are committed by the caller; any failure is only printed.
	     */
	    void OnUpdateOK(String ServiceName, String output, SharedPreferences.Editor pr, int ProfileID, int DB_ID)
	    {
	        SQLiteDatabase db = null;
	        Cursor cursor = null;
	
	        try
	        {
	            DbOpenHelper db_helper = new DbOpenHelper(mContext, ProfileID, DB_ID);
	            db = db_helper.getWritableDatabase();
	
	            Time t = new Time();
	            t.setToNow();
	            
	            ContentValues cv = new ContentValues();
	            cv.put("year", t.year);
	            // Time.month is zero-based, so 1 is added; the queries below add the same 1 so
	            // they match the stored rows.
	            cv.put("month", t.month + 1);
	            cv.put("day", t.monthDay);
	            cv.put("hour", t.hour);
	            cv.put("minute", t.minute);
	            cv.put("second", t.second);
	
	            // Parsed before the insert, so a non-numeric value throws and no row is written.
	            float CurrentBalance = Float.valueOf(output);
	            cv.put("balance", output);
	            // SetBalance commits the previous balance before calling here, so the first update
	            // gives a change of 0; later, previous 100.00 and current 85.50 give -14.5.
	            String PrevBalanceString = prefs.getString(ServiceName + PREFS_PREV_BALANCE, "0");//Пока от предыдущего значения берём разницу
	            
	            float PrevBalance = Float.valueOf(PrevBalanceString);
	            float CurrentChange = CurrentBalance - PrevBalance;
	            // Committed at once, unlike the period totals staged below.
	            pr.putFloat(ServiceName + PREFS_BALANCE_CURRENT_CHANGE, CurrentChange).commit();
	            
	            /////////////////
	            //Расход за текущие сутки
	            /////////////////

	            cv.put("current_change", String.format(Locale.US, "%.02f", CurrentChange));
	
	            // Inserted before the queries so today's, this month's and all-time totals already
	            // include this change.
	            db.insert(DbOpenHelper.TABLE_NAME, null, cv);
	
	            cursor = db.query(DbOpenHelper.TABLE_NAME, null, "year=? AND month=? AND day=?", new String[] {String.valueOf(t.year), String.valueOf(t.month + 1), String.valueOf(t.monthDay)}, null, null, null);
	            
	            float DayRashod = 0;
	            float DayPrihod = 0;
	           
	            try
	            {
	            	// moveToFirst followed by isAfterLast skips an empty result; a parse failure
	            	// ends the loop and keeps the partial sums.
	            	cursor.moveToFirst();
	            	if (!cursor.isAfterLast())
	            	{
	            		do
	            		{
	            			 // Changes are stored as text with two decimals, so each one is parsed
	            			 // back to a float.
	            			 float cc = Float.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("current_change")));

	                         // Zero counts as income and expense stays negative, e.g. changes -10,
	                         // +50 and -5 give expense -15 and income 50.
	                         if (cc < 0)
	                         {
	                             DayRashod += cc;
	                         }
	                         else
	                         {
	                             DayPrihod += cc;
	                         }

	            		}
	            		while (cursor.moveToNext());
	            	}
	            }
	            catch (Exception e)
	            {
	               BugSenseHandler.sendException(e);
	            }
	            
	            // Only staged on the caller's editor; SetBalance's final commit writes them.
	            pr.putFloat(ServiceName + PREFS_BALANCE_DAY_EXPENSE, DayRashod);
	            pr.putFloat(ServiceName + PREFS_BALANCE_DAY_INCOME, DayPrihod);
	
	            cursor.close();
	
	            /////////////////
	            //Расход за текущий месяц
	            /////////////////
	            cursor = db.query(DbOpenHelper.TABLE_NAME, null, "year=? AND month=?", new String[] {String.valueOf(t.year), String.valueOf(t.month + 1)}, null, null, null);
	            // Same expense and income split over every row of the current month.
	            float MonthRashod = 0;
	            float MonthPrihod = 0;
	            
	            try
	            {
	            	cursor.moveToFirst();
	            	if (!cursor.isAfterLast())
	            	{
	            		do
	            		{
	            			float cc = Float.valueOf(cursor.getString(cursor.getColumnIndex("current_change")));

	                        if (cc < 0)
	                        {
	                            MonthRashod += cc;
	                        }
	                        else
	                        {
	                            MonthPrihod += cc;
	                        }

	            		}
	            		while (cursor.moveToNext());
	            	}
	            }
	            catch (Exception e)
	            {
	               BugSenseHandler.sendException(e);
	            }
	            
	            pr.putFloat(ServiceName + PREFS_BALANCE_MONTH_EXPENSE, MonthRashod);
	            pr.putFloat(ServiceName + PREFS_BALANCE_MONTH_INCOME, MonthPrihod);
	
	            cursor.close();
	
	            /////////////////
	            //Расход за всё время
	            /////////////////
	            cursor = db.query(DbOpenHelper.TABLE_NAME, null, null, null, null, null, null);
	            // Totals over every row in the table, with no date filter.
	            float AllRashod = 0;
	            float AllPrihod = 0;
	            
	            try
	            {
	            	cursor.moveToFirst();
	            	if (!cursor.isAfterLast())
	            	{
	            		do
	            		{
	            			float cc = Float.valueOf(cursor.getString(cursor.getColumnIndex("current_change")));

	                        if (cc < 0)
	                        {
	                            AllRashod += cc;
	                        }
	                        else
	                        {
	                            AllPrihod += cc;
	                        }

	            		}
	            		while (cursor.moveToNext());
	            	}
	            }
	            catch (Exception e)
	            {
	               BugSenseHandler.sendException(e);
	            }
	            
	            pr.putFloat(ServiceName + PREFS_BALANCE_ALL_EXPENSE, AllRashod);
	            pr.putFloat(ServiceName + PREFS_BALANCE_ALL_INCOME, AllPrihod);

	            cursor.close();
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            // The null checks cover a failure before the database or cursor was opened.
	            if (db != null && db.isOpen()) db.close();
	            if (cursor != null && !cursor.isClosed()) cursor.close();
	        }
	    }
	    
	    /**
	     * Makes up to two AddNotif calls for this profile: a balance notice when the status-bar
	     * preference is on, and a limit alert when that alert is enabled and
	     * UpdateService.isLicensed returns true.
	     */
	    void SetNotifications(String output, int ProfileID)
	    {
	        String profile = prefs.getString(PREFS_PROFILE, "");
	        // The custom name falls back to the profile name, then to an empty string.
	        String CustomProfileName = prefs.getString(PREFS_CUSTOM_PROFILE_NAME, prefs.getString(PREFS_PROFILE_NAME, ""));
	
	        if (prefs.getBoolean(PREFS_SHOW_IN_STATUSBAR, false))
	        {
	            String one = CustomProfileName + ": " + output;
	            String two = "Текущий баланс: " + output;
	
	            // The icon decoded from the folder of the provider named by PREFS_PROFILE is cast
	            // to BitmapDrawable to get its Bitmap.
	            final Drawable d = new deprecated_JSProvidersAPI(mContext, profile).getProviderIcon(profile);
	            Bitmap myLogo = ((BitmapDrawable)d).getBitmap();
	            UpdateService.AddNotif(mContext, one, CustomProfileName, two, true, myLogo, ProfileID);
	        }
	
	        if (prefs.getBoolean(PREFS_BALANCE_NOTIF_ENABLED, false) && UpdateService.isLicensed(mContext))
	        {
	            String one = CustomProfileName + ": " + output;
	            String two = "Значение достигло лимита: " + output;
	            
	            // Defaults to 60 when unset and is compared as a whole number.
	            int Limit = prefs.getInt(PREFS_BALANCE_NOTIF_VALUE, 60);
	            float CurrentBalance = 0;
	
	            // An unparsable balance stays 0, which is at or below any non-negative limit and
	            // so raises the alert.
	            try {CurrentBalance = Float.parseFloat(output);} catch (Exception ignored) {}
	
	            // With limit 60, a balance of 59.99 or 60.00 alerts and 60.01 does not.
	            if (CurrentBalance <= Limit)
	            {
	                final Drawable d = new deprecated_JSProvidersAPI(mContext, profile).getProviderIcon(profile);
	                Bitmap myLogo = ((BitmapDrawable)d).getBitmap();
	                UpdateService.AddNotif(mContext, one, CustomProfileName, two, true, myLogo, ProfileID);
	            }
	            else
	            {
	                // Above the limit the notification with this profile ID is cancelled, but only
	                // when no status-bar notice is wanted, so that notice stays.
	                if (!prefs.getBoolean(PREFS_SHOW_IN_STATUSBAR, false))
	                {
	                    try {UpdateService.mNotificationManager.cancel(ProfileID);} catch (Exception e) {e.printStackTrace();}
	                }
	            }
	
	        }
	    }
	    
	    /**
	     * Called by a provider script when a balance is found: marks success, normalises the
	     * value, shifts the previous balance, records history, notifies and stamps date, time and
	     * elapsed seconds. Errors are only reported, but the list and widgets are always refreshed.
	     */
	    public void SetBalance(String ServiceName, String OutputString)
	    {
	        try
	        {
	            String mBalance = OutputString;
	
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putInt(PREFS_STATUS_ICON, UPDATE_STATUS_OK);
	            IsBalanceFound = true;
	            editor.putString(PREFS_UPDATE_DEBUGINFO, "Значение найдено, все хорошо!");
	
	            mBalance = FinalizeFloat(mBalance);

	            // The string "null" is the absent marker: the first value becomes its own previous
	            // value and is committed at once; otherwise the old current balance moves into the
	            // previous slot.
	            if (prefs.getString (ServiceName + PREFS_PREV_BALANCE, "null").equals("null"))
	            {
	                editor.putString(ServiceName + PREFS_PREV_BALANCE, mBalance).commit();
	            }
	            else
	            {
	                // Reads prefs, not the editor, so it gets the balance from before this update.
	                editor.putString(ServiceName + PREFS_PREV_BALANCE, prefs.getString(ServiceName + PREFS_BALANCE, "0"));
	            }

	            // This commit also writes the status and debug text, so OnUpdateOK reads the
	            // rotated previous balance from prefs.
	            editor.putString(ServiceName + PREFS_BALANCE, mBalance).commit();
	            
	  
	            String profileName = prefs.getString(PREFS_PROFILE, "null");
	            // Balance names come from the provider description; the matching position selects
	            // the history database, and only position 0 triggers notifications.
	            String[] ArraySP = new deprecated_JSProvidersAPI(mContext, profileName).getProviderBalances(profileName);

	            int DB_ID = 0;
	            // The last match wins and an unknown name leaves 0, e.g. names "Main|Bonus" with
	            // ServiceName "Bonus" give DB_ID 1.
	            for (int qq = 0; qq < ArraySP.length; qq++)
	            {
	                if (TextUtils.equals(ArraySP[qq], ServiceName)) DB_ID = qq;
	            }
	            
	            OnUpdateOK(ServiceName, mBalance, editor, mProfileID, DB_ID);
	
	            if (DB_ID == 0)
	            {
	                SetNotifications(mBalance, mProfileID);
	            }
	            
	            Time t = new Time();
	            t.setToNow();
	            // Day and month are padded to two digits with the month made one-based; in the
	            // time the minute is padded and the hour is not.
	            String date = String.format("%02d.%02d.%d", t.monthDay, t.month + 1, t.year);
	            String time = String.format("%d:%02d", t.hour, t.minute);
	            editor.putString(PREFS_DATE, date);
	            editor.putString(PREFS_TIME, time);
	            
	            // Seconds since construction, e.g. 2340 ms gives "2.34"; a non-positive difference
	            // keeps "0.01".
	            float f = (System.currentTimeMillis() - BeginOperationTime) / 1000F;
	            String ElapsedTime = "0.01";
	            if (f > 0) ElapsedTime = String.format(Locale.US, "%.02f", f); 
	            editor.putString(PREFS_ELAPSED_TIME, ElapsedTime);

	            // Writes the period totals staged by OnUpdateOK together with date, time and
	            // elapsed time.
	            editor.commit();
	        }
	        catch (Exception e)
	        {
	            BugSenseHandler.sendException(e);
	        }
	        finally
	        {
	        	UpdateService.updateListAndWidgets();
	        }
	    }
	    
	    /**
	     * Turns text like "1 234,56 руб." into "1234.56": commas become dots, everything but
	     * digits, dots and minus is dropped, a dot left at the end by a unit is dropped, and with
	     * several dots the first is removed.
	     * Unparsable input yields "0.00".
	     */
	    public String FinalizeFloat(String f)
	    {
	        // E.g. "-12,5 р." becomes "-12.5." after the first two replacements, and dropping the
	        // trailing dot leaves "-12.5".
	        String mValue = f.replaceAll(",", ".").replaceAll("[^0123456789.-]", "").replaceAll("\\.+$", "");
	        float tmp = (float) 0.0;

	        try
	        {
	            int firstdot = mValue.indexOf(".");
	            // The search starts after the first dot, so this finds a second dot; -1 means at
	            // most one dot.
	            int lastdot = mValue.indexOf(".", firstdot + 1);

	            if (lastdot != -1)
	            {
	                char[] CharArray = mValue.toCharArray();
	                // Blanking only the first dot turns "1.234.56" into "1234.56"; with three dots
	                // two remain, parsing fails and the result is "0.00".
	                CharArray[firstdot] = ' ';
	                mValue = String.copyValueOf(CharArray).replaceAll("[^0123456789.-]", "");
	            }

	            tmp = Float.valueOf(mValue);
	        }
	        catch (Exception e)
	        {
	            BugSenseHandler.sendException(e);
	        }

	        // Locale.US keeps a dot as the decimal separator whatever the device locale.
	        return  String.format(Locale.US, "%.02f", tmp);
	    }
	
	    public void SetResponse(String ss)
	    {
	        try
	        {
	            response = ss;

	            WriteResponseToFile(response);

	            SharedPreferences.Editor editor = prefs.edit();
	            // Stored in whole kilobytes of the default-charset bytes, rounded down: 1500 bytes
	            // gives 1.
	            editor.putInt(PREFS_REQ_SIZE, response.getBytes().length / 1024);

	            editor.commit();
	            // Reached only when the file write and commit above did not throw.
	            mHttpHelper.ShutDown();
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            // Routes the failure through SetError, which also marks the status as an error and
	            // appends it to the log.
	            SetError("Ошибка при выполнении SetResponse() " + e.getMessage());
	        }
	    }
	    
	    public void WriteResponseToFile(String text)
	    {
	        // Response dumps go to ErrorLog under the app data directory, one file per profile ID,
	        // overwritten on each call.
	        File Folder = new File(mContext.getApplicationInfo().dataDir + "/ErrorLog/");
	        Folder.mkdirs();
	        File file = new File(Folder, mProfileID + ".txt");

	        FileWriter fWriter = null;

	        try
	        {
	            fWriter = new FileWriter(file, false);
	            fWriter.write(text);
	            fWriter.flush();
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            try {if (fWriter != null) fWriter.close();} catch (Exception e) {e.printStackTrace();}
	        }
	    }
	
	    public void WriteLogToFile(String text)
	    {
	        // Log lines go to providers_logs, one file per profile ID, and are appended, so the
	        // file grows across runs.
	        File Folder = new File(mContext.getApplicationInfo().dataDir + "/providers_logs/");
	        Folder.mkdirs();
	        File file = new File(Folder, mProfileID + ".txt");
	
	        FileWriter fWriter = null;
	
	        try
	        {
	            fWriter = new FileWriter(file, true);
	            fWriter.write(text);
	            fWriter.flush();
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            try {if (fWriter != null) fWriter.close();} catch (Exception e) {e.printStackTrace();}
	        }
	    }
}
