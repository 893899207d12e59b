package com.rentero.balance;

import android.content.Context;
import android.content.SharedPreferences;

public class deprecated_Provider {
	
	String name;
	String friendly_name;
	String preferecnes_name;
	Context mContext;
	
	public deprecated_Provider(Context context){
		mContext=context;
	}
	
	public deprecated_Provider setForMainActivityList(String name, String friendly_name, String BALANCE, String preferecnes_name){
		this.name = name;
		this.friendly_name=friendly_name;
		this.preferecnes_name=preferecnes_name;
		return this;
	}
	
	public SharedPreferences getSharedPreferecnes(){
		SharedPreferences prefs = mContext.getSharedPreferences(preferecnes_name, Context.MODE_PRIVATE);
		return prefs;
	}
	
	public String getPreferecnesName(){
		return preferecnes_name;
	}
	
	public Integer getPreferecnesIntName(){
		return Integer.valueOf(preferecnes_name);
	}
	
	public String getName(){
		return name;
	}
	
	public String getFriendlyName(){
		return friendly_name;
	}
}
