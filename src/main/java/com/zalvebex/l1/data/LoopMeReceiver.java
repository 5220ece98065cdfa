/*
 * Broadcast receiver that, on each broadcast it receives, reads the stored viewer token and hands
 * it to the shared DataCollector instance.
 */
package com.zalvebex.l1.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvebex.l1.common.Logging;

import java.util.Calendar;

public class LoopMeReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "data";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logging.out(LOG_TAG, "onReceive");		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
      
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the preferences.
		SharedPreferences prefs = context.getSharedPreferences("loopme",0);
		// A missing token gives an empty string, and that empty string is still passed on.
		String viewerToken = prefs.getString("viewer_token", "");
		DataCollector.getInstance(context).onReceive(viewerToken);
	}

}
