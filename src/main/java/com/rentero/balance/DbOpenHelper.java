/*
 * Opens one SQLite database per profile and source pair, named profile id, underscore, source id.
 * Each database holds a single Balance table of timestamped balance readings. Any version change
 * drops that table and recreates it empty.
 */
package com.rentero.balance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Static, so it holds the name from the most recent construction across all instances.
	 */
	static String DB_NAME = "null";
	public static String TABLE_NAME = "Balance";
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String HOUR = "hour";
	public static final String MINUTE = "minute";
	public static final String SECOND = "second";
	public static final String BALANCE = "balance";
	public static final String BALANCE_CURRENT_CHANGE = "current_change";
	public static final String UPDATE_TYPE = "update_type";
	private static final int DB_VERSION = 8;
	/**
	 * The date and time are split into integer columns. The balance and its change are stored as
	 * TEXT.
	 */
	private final static String CREATE_TABLE = "create table "
			+ DbOpenHelper.TABLE_NAME + " ( " + BaseColumns._ID
			+ " integer primary key autoincrement, " + YEAR + " INTEGER, "
			+ MONTH + " INTEGER, " + DAY + " INTEGER, " + HOUR + " INTEGER, "
			+ MINUTE + " INTEGER, " + SECOND + " INTEGER, " + BALANCE
			+ " TEXT, " + BALANCE_CURRENT_CHANGE + " TEXT, " + UPDATE_TYPE
			+ " INTEGER)";

	public DbOpenHelper(Context context, int ProfileID, String DB_ID) {
		// For example, profile 3 with source "main" opens the database "3_main".
		super(context, ProfileID + "_" + DB_ID, null, DB_VERSION);
		DB_NAME = ProfileID + "_" + DB_ID;
	}

	public DbOpenHelper(Context context, int ProfileID, int DB_ID) {
		super(context, ProfileID + "_" + DB_ID, null, DB_VERSION);
		DB_NAME = ProfileID + "_" + DB_ID;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {

		// All stored history is lost on upgrade, because the table is dropped before onCreate
		// recreates it.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqLiteDatabase);
	}
}
