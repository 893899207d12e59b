/*
 * Produces a device identifier and caches it in the static uuid. init tries the telephony device
 * ID, then the build serial, then ANDROID_ID, prefixing the first usable one with "DID:", "BS:" or
 * "AID:". The first hardware ID ever found is saved under "dhw" after passing through
 * AccountsTools.XOR. When all three are unusable, it returns the saved value or a random UUID
 * stored under "d". Once uuid is set, later init calls return at once.
 */
package com.rentero.balance.anybalance;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.rentero.balance.AccountsTools;
import com.rentero.balance.UpdateService;

import java.util.UUID;

public class DeviceIdFactory
{

    protected static final String TAG = "AnyBalance:DeviceIdFactory";

    protected static String uuid;

    protected static String uuidOld;

    protected final static String PREFS_DEVICE_ID = "d";
    protected final static String PREFS_DEVICE_ID_HW = "dhw";

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected static synchronized void init(Context context)
    {
	// The method is already synchronized on the class, so the inner block takes the same monitor
	// again. After the first success, the outer check skips all work.
	if (uuid == null)
	{
	    synchronized (DeviceIdFactory.class)
	    {
		if (uuid == null)
		{
		    final SharedPreferences prefs = UpdateService.DefaultSharedPreferences;

		    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    if (tm != null)
		    {
			uuid = tm.getDeviceId();
			// IDs made up only of zeros are rejected.
			if (uuid != null && !uuid.matches("0+"))
			{
			    uuid = "DID:" + uuid;
			    // saveID writes only when nothing is stored yet, so a later, different hardware ID
			    // is used in memory but not saved.
			    saveID(uuid, prefs);
			    return;
			}
		    }

		    int API = android.os.Build.VERSION.SDK_INT;
		    if (API >= Build.VERSION_CODES.GINGERBREAD)
		    {
			uuid = android.os.Build.SERIAL;
			// Rejects "unknown" and one fixed placeholder serial.
			if (!uuid.equals("unknown") && !"0123456789ABCDEF".equals(uuid))
			{
			    uuid = "BS:" + uuid;
			    saveID(uuid, prefs);
			    return;
			}
		    }

		    uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		    // Rejects two fixed ANDROID_ID values.
		    if (uuid != null && !"9774d56d682e549c".equals(uuid) && !"0123456789ABCDEF".equals(uuid))
		    {
			uuid = "AID:" + uuid;
			saveID(uuid, prefs);
			return;
		    }

		    // The saved hardware ID under "dhw" is preferred, decoded with the same XOR; the
		    // random ID under "d" is used only when that is empty.
		    uuid = getSavedId(prefs);
		    if (uuid == null)
		    {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the same random ID is found on the next start.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		    }

		}
	    }
	}
    }

    private static void saveID(String uuid2, SharedPreferences prefs)
    {
	final String oldUuid = prefs.getString(PREFS_DEVICE_ID_HW, null);
	if (TextUtils.isEmpty(oldUuid))
	{
	    prefs.edit().putString(PREFS_DEVICE_ID_HW, new AccountsTools().XOR(uuid2.getBytes())).commit();
	}
    }

    private static String getSavedId(SharedPreferences prefs)
    {

	String uuid = prefs.getString(PREFS_DEVICE_ID_HW, null);
	if (!TextUtils.isEmpty(uuid))
	{
	    uuid = new AccountsTools().XOR(uuid.getBytes());
	}
	else
	    uuid = prefs.getString(PREFS_DEVICE_ID, null);
	return uuid;
    }

    /**
     * Returns an identifier for the current device, taken in this order from TelephonyManager.getDeviceId(), the
     * hardware serial, ANDROID_ID, a previously saved ID, or finally a random UUID stored in SharedPreferences.
     */
    public static String getDeviceId(Context ctx)
    {
	init(ctx);
	return uuid;
    }

    public static String getDeviceId()
    {
	// Relies on UpdateService.context already being set.
	return getDeviceId(UpdateService.context);
    }

}
