// Stand-in for the BugSense crash-report service (not served): it only logs the exception it is handed.
package com.bugsense.trace;

import android.util.Log;

public class BugSenseHandler {

	public static void sendException(Exception e) {
		Log.e("BugSenseHandler", "Exception", e);
	}
}
