package com.lannevel.internetreachabilityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Networkutility.setupReachability for connectivity changes; each change is handed
 * to getConnectivityStatusString, which sends the status to the Unity object "InternetReachability".
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The returned string is not used here; what matters is the status message the call sends
        // to Unity.
        Networkutility.getConnectivityStatusString(context);
    }
}
