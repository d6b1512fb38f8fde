/*
 * Hands incoming GCM broadcasts to this app's GCMIntentService by returning that class name to the
 * library receiver.
 */
package com.obtaro.iqfon.gcm;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.obtaro.iqfon.gcm.GCMIntentService";
	}

}
