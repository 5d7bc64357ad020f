/*
 * Starts the activity registered for the "updatefinish" action after boot, and on media mount
 * wakes the worker waiting on the shared lock in RestartActivity.
 */
package com.quatania.updatetool.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartReceiver extends BroadcastReceiver {
	
	private static final String BOOT = "android.intent.action.BOOT_COMPLETED";
	private static final String SDCARD = Intent.ACTION_MEDIA_MOUNTED;
	public static String lock = "lock";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(BOOT)){
			Intent intentImp = new Intent("com.quatania.updatetool.view.updatefinish");
            // The receiver context is not an activity, so the new-task flag is needed to start
            // one.
            intentImp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentImp);
        }else if (intent.getAction().equals(SDCARD)){
        	synchronized(lock) {
        		// notify wakes one waiter; if none is waiting the signal is lost, so the waiter
        		// checks the card under this lock first.
        		lock.notify();
        	}
        }
	}

}
