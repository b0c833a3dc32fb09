package com.cysato.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the URL notifications of the connection for the given context. When the listener
 * returns true the URL is claimed: the result is set to RESULT_OK and the connection does not
 * open it itself.
 */
public class CysatoURLCallback extends BroadcastReceiver {
	private final CysatoRemoteConnection.onURLReceivedListener listener;

	CysatoURLCallback(Context c, CysatoRemoteConnection.onURLReceivedListener listener) {
		this.listener = listener;
		c.registerReceiver(this, new IntentFilter(CysatoRemoteConnection.CYSATO_ACTION_URL_NOTIFICATION));
	}

	public void onReceive(Context c, Intent intent) {
		if (this.listener != null && this.listener.onURLReceived(c, intent.getStringExtra(CysatoRemoteConnection.CYSATO_EXTRA_URL)))
			this.setResultCode(Activity.RESULT_OK);
	}
}
