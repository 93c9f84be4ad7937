/*
 * Gates android.util.Log debug output behind a static flag; once setOutputLog() sets it, nothing
 * in this class clears it.
 */
package com.obdanex.cgatead;

import android.util.Log;

/**
 * Debug log of the SDK. It stays silent until setOutputLog() turns it on.
 */
public class ObdanexLog {
	private static final String TAG = "Obdanex";
	private static boolean outputLog = false;

	public static void setOutputLog() {
		outputLog = true;
	}

	public static void d(String msg) {
		if (outputLog) {
			Log.d(TAG, msg);
		}
	}
}
