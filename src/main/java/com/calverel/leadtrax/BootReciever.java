/*
 * Starts VenueActivity in a new task for any broadcast this receiver gets. FLAG_ACTIVITY_NEW_TASK
 * is needed because a receiver's context is not an Activity.
 */
package com.calverel.leadtrax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent myActivity = new Intent(context,VenueActivity.class);
		myActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myActivity);
	}

}
