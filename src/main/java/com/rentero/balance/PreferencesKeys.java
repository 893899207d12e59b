/*
 * Holds the names and codes shared across the app: numeric status, launch and widget background
 * codes, intent action and extra names, and the keys under which values are saved in shared
 * preferences. All fields are public static and not final, so each holds one value per process
 * that any class can read or reassign.
 */
package com.rentero.balance;

public class PreferencesKeys 
{
	// MAX NOTIFICATIONS
	public static int MAX_NOTIFICATIONS=10;
	// COMMON UPDATE STATUS
	public static int UPDATE_STATUS_ERROR=0;
	/**
	 * Status codes run 0 to 3 as error, ok, updating and queued; they are compared as plain ints,
	 * so each code in the group must stay distinct.
	 */
	public static int UPDATE_STATUS_OK=1;
	public static int UPDATE_STATUS_UPDATING=2;
	public static int UPDATE_STATUS_QUEUE=3;
	
	// INTENT LAUNCH TYPE
	public static int LAUNCH_FROM_MAIN_ACTIVITY=0;
	/**
	 * Launch codes: 0 for a start from the main activity, 1 for a start from a widget.
	 */
	public static int LAUNCH_FROM_WIDGET=1;	
	
	// WIDGET BACKGROUND TYPE
	public static int WIDGET_BG_GRAY=0;
	/**
	 * Background codes 0 to 3, in the order gray, transparent, white, black.
	 */
	public static int WIDGET_BG_TRANSPARENT=1;
	public static int WIDGET_BG_WHITE=2;
	public static int WIDGET_BG_BLACK=3;
	
	// INTENTS
	public static String INTENT_PROFILE_ID="com.rentero.balance.profileid";
	/**
	 * Extra names are package-qualified strings, except INTENT_LAUNCH_FROM, which is a bare word.
	 */
	public static String INTENT_PROVIDER_NAME="com.rentero.balance.provider.name";
	public static String INTENT_SHOW_UPDATE_DIALOG="com.rentero.balance.showupdatedialog";
	public static String INTENT_LAUNCH_FROM="LaunchFrom"; 	
	// REQ TYPES
	public static String ACTION_UPDATE = "com.rentero.balance.APPWIDGET_UPDATE_INFO";
    /**
     * Intents are matched on the exact action text, so senders and receivers must use the same
     * constant.
     */
    public static String ACTION_SCHEDULED_UPDATE = "com.rentero.balance.APPWIDGET_SCHEDULED_UPDATE";
    public static String ACTION_CONFIG = "com.rentero.balance.APPWIDGET_CONFIG";
    public static String IsAccountAlreadyConfigured="IsAccountAlreadyConfigured";

	/**
	 * Preference keys from here on name values saved on the device; renaming one leaves whatever
	 * was saved under the old name unreachable by that key.
	 */
	public static String PREFS_PROFILE="Profile";
	public static String PREFS_PROFILE_NAME="ProfileName";
	public static String PREFS_CUSTOM_PROFILE_NAME="CustomProfileName";
	public static String PREFS_USER_NAME="UserName";	
	public static String PREFS_USER_ACCOUNT="UserAccount";
	public static String PREFS_USER_TARIF="UserTarif";
	public static String PREFS_PROFILE_ID_IN_WIDGET="ProfileIDinWidget";
	public static String PREFS_TIME="time";
	public static String PREFS_DATE="date";
	public static String PREFS_COUNTER_PREFIX="AnyBalanceCounterPrefix_";
	public static String PREFS_BALANCE_TEXT_SIZE="BalanceTextSize";
	public static String PREFS_CHANGES_TEXT_SIZE="ChangesTextSize";	
	public static String PREFS_ADDONBALANCE_TEXT_SIZE="AddonBalanceTextSize";
	public static String PREFS_WIDGET_BG="WidgetBackground";
	/**
	 * Three numbered pairs, one fixed and one add-on balance choice for each position from 1 to 3.
	 */
	public static String FixedBalanceToShow1="FixedBalanceToShow1";	
	public static String AddOnBalanceToShow1="AddOnBalanceToShow1";		
	public static String FixedBalanceToShow2="FixedBalanceToShow2";		
	public static String AddOnBalanceToShow2="AddOnBalanceToShow2";
	public static String FixedBalanceToShow3="FixedBalanceToShow3";		
	public static String AddOnBalanceToShow3="AddOnBalanceToShow3";
	public static String TextAlign="TextAlign";
	public static String PREFS_ELAPSED_TIME="ElapsedTime";
	public static String PREFS_SHOW_DIALOG="ShowRateDialog";
	public static String PREFS_LOGIN="login";
	/**
	 * Holds the protection password as the "salt:hash" string written by PasswordProtectActivity,
	 * or a value still in the older XOR form, or nothing when no password is set.
	 */
	public static String PREFS_PASS="password";
	public static String PREFS_BANK_DIGITS="ProfileDigits";
	public static String PREFS_MOBILE_IS_CORPORATE="ProfileIsCorporate";
	public static String PREFS_REGION="ProfileRegion";
	public static String PREFS_REGION_SPINNER_POS="ProfileRegionSpinnerPos";
	// BALANCE
	public static String PREFS_BALANCE="Balance";
	public static String PREFS_BALANCE_DAY_EXPENSE="BalanceDayExpense";
	public static String PREFS_BALANCE_DAY_INCOME="BalanceDayIncome";	
	public static String PREFS_BALANCE_MONTH_EXPENSE="BalanceMonthExpense";
	public static String PREFS_BALANCE_MONTH_INCOME="BalanceMonthIncome";
	public static String PREFS_BALANCE_ALL_EXPENSE="BalanceAllExpense";
	public static String PREFS_BALANCE_ALL_INCOME="BalanceAllIncome";
	public static String PREFS_PREV_BALANCE="PrevBalance";
	public static String PREFS_BALANCE_CURRENT_CHANGE="CurrentChange";
	public static String PREFS_REQ_SIZE="ReqSize";
	public static String PREFS_STATUS_ICON="StatusIcon";
	public static String PREFS_SHOW_IN_STATUSBAR="ShowInStatusBar";
	public static String PREFS_UPDATE_ON_WIFI="UpdateOnWiFi";
	public static String PREFS_UPDATE_ON_CALL="UpdateOnCall";
	public static String PREFS_UPDATE_ON_SMS="UpdateOnSMS";
	public static String PREFS_UPDATE_ON_APN="UpdateOnAPN";
	public static String PREFS_UPDATE_DEBUGINFO="DebugInfo";
	public static String PREFS_AUTO_UPDATE_PERIOD="AutoUpdatePeriod";
	public static String PREFS_MONTH_STAT_LIMIT="MonthStatLimit";
	public static String PREFS_NOT_NULL_STAT_LIMIT="NotNullStatLimit";
	public static String PREFS_COLOR_BALANCE_LIMITS="ColorBalanceLimits";
	public static String PREFS_BALANCE_FIRSTLIMIT="FirstLimitValue";
	public static String PREFS_BALANCE_FIRSTLIMIT_COLOR="FirstLimitColor";
	public static String PREFS_BALANCE_SECONDLIMIT="SecondLimitValue";
	public static String PREFS_BALANCE_SECONDLIMIT_COLOR="SecondLimitColor";
	public static String PREFS_BALANCE_MINUS_COLOR="BalanceMinusColor";
	public static String PREFS_BALANCE_PLUS_COLOR="BalancePlusColor";
	public static String PREFS_BALANCE_NOTIF_ENABLED="BalanceNotificationEnabled";
	public static String PREFS_BALANCE_NOTIF_VALUE="BalanceNotificationValue";
	public static String PREFS_AUTO_UPDATE_ON_WIFI_ONLY="AutoUpdateOnWiFiOnly";
	public static String PREFS_WIDGET_SHOW_UNITS="ShowunitsOnWidget";	
	/**
	 * Base address of the provider update server; the update check appends "/update.php" to it and
	 * uses a default address when nothing is stored.
	 */
	public static String PREFS_PROVIDERS_SERVER="ProvidersServer";
	// NOTIFICATIONS
	public static String WidgetCounter="WidgetCounter";
	/**
	 * Each notification key ends in an underscore, so each reads as a prefix rather than a whole
	 * key.
	 */
	public static String NOTIFICATION_ACTION="notificationAction_";
	public static String NOTIFICATION_TEXT="notificationText_";
	public static String NOTIFICATION_VAL="notificationValue_";
	public static String NOTIFICATION_COUNTER="notificationCounter_";
	public static String NOTIFICATION_SET="notificationSet_";
	public static String NOTIFICATION_ENABLED="notificatonEnabled_";
}
