/*
 * Starts MagicService whenever this receiver gets a broadcast, without checking the intent's
 * action.
 */
package com.tallavan.magicslock_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class myBroadcast extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the lock service
	    context.startService(new Intent(context, MagicService.class));
	}

	
}
