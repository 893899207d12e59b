/*
 * Holds one configured provider entry: its system name, its display name and the name of the
 * SharedPreferences file with its settings, which is opened in private mode on the stored context.
 */
package com.rentero.balance;

import android.content.Context;
import android.content.SharedPreferences;

public class deprecated_Provider {
	
	String name;
	String friendly_name;
	String preferences_name;
	Context mContext;
	
	public deprecated_Provider(Context context){
		mContext=context;
	}
	
	public deprecated_Provider setForMainActivityList(String name, String friendly_name, String BALANCE, String preferences_name){
		this.name = name;
		this.friendly_name=friendly_name;
		this.preferences_name=preferences_name;
		return this;
	}
	
	public SharedPreferences getSharedPreferences(){
		SharedPreferences prefs = mContext.getSharedPreferences(preferences_name, Context.MODE_PRIVATE);
		return prefs;
	}
	
	public String getPreferencesName(){
		return preferences_name;
	}
	
	/**
	 * Works only when the preferences name is a decimal number; otherwise Integer.valueOf throws
	 * NumberFormatException, and a null name throws as well.
	 */
	public Integer getPreferencesIntName(){
		return Integer.valueOf(preferences_name);
	}
	
	public String getName(){
		return name;
	}
	
	public String getFriendlyName(){
		return friendly_name;
	}
}
