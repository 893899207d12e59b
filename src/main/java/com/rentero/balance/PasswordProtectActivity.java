/*
 * Guards the app with a password kept in the default shared preferences: with none stored it asks
 * for a new one twice and saves it, otherwise it hides the confirm field and checks the entry. A
 * match sets the static isPasswordEntered flag and closes the screen, while Back or Cancel goes
 * through finishAllActivities instead. Passwords are saved as the salted "salt:hash" string from
 * hashPassword, and a value still in the older XOR form is accepted and rewritten hashed. A
 * "reset" extra wipes the stored password before the mode is chosen.
 */
package com.rentero.balance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.iharder.Base64;

public class PasswordProtectActivity extends SherlockActivity
							  		 implements View.OnClickListener
{
	/**
	 * Static, so it outlives this instance; it is cleared on each onCreate and set true only after
	 * a correct password is entered, never when a new one is set.
	 */
	static boolean isPasswordEntered=false;
	Context context;
	
	TextView PasswordTitle;
	EditText PasswordEditText;
	EditText ConfirmEnterEditText;
	
	boolean isPasswordSet=false;
	boolean needReset=false;
	
    @Override
    public void onStart() 
    {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() 
    {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
    }	
	
    @Override
	public void onDestroy()
	{
    	isPasswordSet=false;
		super.onDestroy();
	}
    
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);		
		context=this;
		isPasswordEntered=false;
		
		// With no extras getExtras() gives null and the call throws; the catch leaves needReset
		// false, so a plain launch never clears the password.
		try{needReset=getIntent().getExtras().getBoolean("reset");}catch(Exception ignored){}
		if (needReset)
		{
			UpdateService.DefaultSharedPreferences.edit().remove(PreferencesKeys.PREFS_PASS).commit();
			UpdateService.DefaultSharedPreferences.edit().putBoolean("passwordDnd",false).commit();
		}
		// Decided once here: true means enter-and-check mode, false means set-new-password mode,
		// and both the layout below and onClick branch on it.
		isPasswordSet=(UpdateService.DefaultSharedPreferences.getString(PreferencesKeys.PREFS_PASS,null)!=null)?true:false;
		// Window features must be requested before setContentView, so these calls have to stay
		// ahead of it.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		try
		{
	    	setContentView(R.layout.password_protect_activity);
	    	if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    	{
	    		BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
	    		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    		getSupportActionBar().setBackgroundDrawable(bg); 	    		
	    	}	
	    	(getSupportActionBar()).setHomeButtonEnabled(false);	    	
			PasswordTitle = (TextView) findViewById(R.id.PasswordTitle);
			PasswordEditText = (EditText) findViewById(R.id.PasswordEditText);
			ConfirmEnterEditText = (EditText) findViewById(R.id.ConfirmEnterEditText);
			if (isPasswordSet)
			{
				PasswordTitle.setText(R.string.password_activity_password_enter);
				ConfirmEnterEditText.setVisibility(View.GONE);				
			}
			Button buttonOk=(Button) findViewById(R.id.buttonOk);
			buttonOk.setOnClickListener(this);
			Button buttonCancel=(Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(this);
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * With a password set, leaving without entering it closes the main and account setup
	 * activities through their static references, then this one. Without one, a dialog asks
	 * whether to stop offering protection; yes stores passwordDnd as true, and either button
	 * closes this screen.
	 */
	void finishAllActivities()
	{
		if (isPasswordSet)
		{		
			if (MainActivity.mActivity!=null) MainActivity.mActivity.finish();
			if (AccountConfigureActivity.mActivity!=null) AccountConfigureActivity.mActivity.finish();
			finish();
		}
		else
		{
			AlertDialog.Builder mDialog=new AlertDialog.Builder(context)
			      .setIcon(R.drawable.icon)
			      .setTitle(R.string.app_name)
			      .setPositiveButton(R.string.password_activity_password_disable_dialog_yes, new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog, int which) 
						{
							UpdateService.DefaultSharedPreferences.edit().putBoolean("passwordDnd",true).commit();
							finish();
						}
					})
			      .setNegativeButton(R.string.password_activity_password_disable_dialog_no, new DialogInterface.OnClickListener() {
								
						public void onClick(DialogInterface dialog, int which) 
						{
							finish();	
						}
					})			      
			      .setMessage(R.string.password_activity_password_disable);
			mDialog.show();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		finishAllActivities();
	}
	
	public void onClick(View v) 
	{
		String pass;
		String confField;
		
		switch (v.getId()) 
		{
		case R.id.buttonCancel:
	    	finishAllActivities();
		break;
		case R.id.buttonOk:
			pass=PasswordEditText.getEditableText().toString();
			confField=ConfirmEnterEditText.getEditableText().toString();
			if (isPasswordSet)
			{
				String storedPass=UpdateService.DefaultSharedPreferences.getString(PreferencesKeys.PREFS_PASS,"");
				// a password stored by earlier versions as its XOR is still accepted, and stored again hashed
				boolean isOldPass=TextUtils.equals(pass, new AccountsTools().XOR(storedPass.getBytes()));
				// The salt is the text before the first colon of the stored value. If that text
				// does not decode, hashPassword gives null, and comparing null with the non-null
				// stored string is false, so only the XOR check can pass.
				if (isOldPass || TextUtils.equals(storedPass, hashPassword(pass, storedPass.split(":")[0])))
				{
					// Rehashed with a fresh random salt, so a value in the XOR form is accepted
					// this way only once.
					if (isOldPass) UpdateService.DefaultSharedPreferences.edit().putString(PreferencesKeys.PREFS_PASS, hashPassword(pass, null)).commit();
					isPasswordEntered=true;
					finish();
				}
				else
					Toast.makeText(context, R.string.password_activity_password_wrong, Toast.LENGTH_SHORT).show();					
			}
			else
			{
				// Reached only in set mode; if a password was stored after onCreate ran, OK does
				// nothing here.
				if (UpdateService.DefaultSharedPreferences.getString(PreferencesKeys.PREFS_PASS,null)==null)
				{
					if ((!TextUtils.isEmpty(pass)) && (!TextUtils.isEmpty(confField)) )
					{
						if (TextUtils.equals(pass, confField))
						{
							Toast.makeText(context, R.string.password_activity_password_setupped, Toast.LENGTH_SHORT).show();
							// Saved as a salted hash with a fresh random salt from hashPassword.
							UpdateService.DefaultSharedPreferences.edit().putString(PreferencesKeys.PREFS_PASS, hashPassword(pass, null)).commit();
							finish();
						}
						else
							Toast.makeText(context, R.string.password_activity_password_mismatched, Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(context, R.string.password_activity_password_empty, Toast.LENGTH_SHORT).show();					
				}
			}
		break;
		default:
		break;
		}
	}

	/**
	 * The stored form of a password: "salt:hash", both Base64, the hash PBKDF2 of the password with
	 * the salt. A null salt takes a new random one; a salt that can't be read gives null.
	 */
	static String hashPassword(String pass, String salt)
	{
		try
		{
			byte[] saltBytes=new byte[16];
			// A fresh salt is 16 random bytes; a given salt replaces the array with its decoded
			// bytes, whatever their length.
			if (salt==null) new SecureRandom().nextBytes(saltBytes);
			else saltBytes=Base64.decode(salt);
			// 10,000 PBKDF2 rounds with HMAC-SHA1 and a 160-bit key give a 20-byte hash. With a
			// 16-byte salt the stored string is 24 Base64 characters, a colon and 28 more, 53 in
			// all.
			byte[] hash=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pass.toCharArray(), saltBytes, 10000, 160)).getEncoded();
			return Base64.encodeBytes(saltBytes)+":"+Base64.encodeBytes(hash);
		}
		catch(Exception e){return null;}
	}

}
