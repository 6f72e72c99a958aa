package com.lannevel.internetreachabilityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part for the plugin, on Robolectric's default network, and prints what
 * it gets. Its name keeps it out of the plain test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity open, action bar: " + activity.getSupportActionBar().getTitle());
        // Same order as Unity: the activity is assigned before setupReachability.
        UnityPlayer.currentActivity = activity;
        Networkutility.setupReachability();
        System.out.println("isConnected: " + Networkutility.isConnected());
        System.out.println("getNetworkType: " + Networkutility.getNetworkType());
        System.out.println("getConnectionType: " + Networkutility.getConnectionType());
        System.out.println("getNetworkSpeed: " + Networkutility.getNetworkSpeed());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The idle delivers the queued broadcast. Unregistering only after it means the receiver
        // is still registered when the broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Networkutility.unregisterConnectionListener();
        // Prints the "Unity" tagged lines that the broadcast and the queries produced.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity gets " + item.msg);
        }
    }
}
