/*
 * Robolectric tests for Networkutility, the plugin's connectivity helper, which pass each result
 * to Unity by calling UnityPlayer.UnitySendMessage. Each test works against a shadowed
 * ConnectivityManager: the helpers install a network with a given transport or a legacy
 * NetworkInfo, call a Networkutility query, and compare the returned string. Messages to Unity are
 * read back from the log under the tag "Unity". setUp sets the activity and registers the
 * receiver, and tearDown undoes every global change a test may make: the receiver, the API level
 * and the ping host property.
 */
package com.lannevel.internetreachabilityplugin;

import static android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_NR;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkutilityTest {
    /**
     * Saved because olderApi overwrites Build.VERSION.SDK_INT, a static field that would otherwise
     * carry a lowered level into later tests.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    /**
     * Saved so tearDown can put back the ping host that some tests replace through the system
     * property.
     */
    private static final String PING_HOST = System.getProperty("networkutility.ping.host");
    private MainActivity activity;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Networkutility is set up only after UnityPlayer.currentActivity points at this activity.
        UnityPlayer.currentActivity = activity;
        Networkutility.setupReachability();
    }

    @After
    public void tearDown() {
        // Unregisters the receiver each time, so a receiver from one test cannot answer broadcasts
        // in the next.
        Networkutility.unregisterConnectionListener();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
        System.setProperty("networkutility.ping.host", PING_HOST);
    }

    /**
     * Gives the active network a single transport, replacing its earlier capabilities, and returns
     * them so callers such as speedAtKbps can add more.
     */
    private NetworkCapabilities network(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return caps;
    }

    /**
     * Puts tests on the legacy path: it lowers the reported API level and installs a connected
     * NetworkInfo. The argument order of newInstance is detailed state, type, subtype, available,
     * state.
     */
    private void olderApi(int sdk, int type, int subtype) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sets the RSSI on the WifiManager of the application context, then reads the speed. For
     * example, -50 is expected to give "FAST".
     */
    private String speedAtRssi(int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
        return Networkutility.getNetworkSpeed();
    }

    /**
     * Speed for a cellular network with the given downstream bandwidth.
     */
    private String speedAtKbps(int kbps) {
        shadowOf(network(TRANSPORT_CELLULAR)).setLinkDownstreamBandwidthKbps(kbps);
        return Networkutility.getNetworkSpeed();
    }

    /**
     * Idles the main looper first so that broadcasts sent with sendBroadcast reach the receiver.
     * UnitySendMessage logs each message as "gameObject.methodName: message".
     */
    private List<String> unityMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The content view holds one child, and its top is at or below the bottom edge of the visible
     * action bar.
     */
    @Test
    public void screenShowsItsLayoutBelowTheActionBar() {
        View content = activity.findViewById(android.R.id.content);
        View bar = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(1, ((ViewGroup) content).getChildCount());
        assertTrue(bar.getHeight() > 0);
        int[] barAt = new int[2];
        int[] contentAt = new int[2];
        bar.getLocationInWindow(barAt);
        content.getLocationInWindow(contentAt);
        assertTrue(contentAt[1] >= barAt[1] + bar.getHeight());
    }

    /**
     * Expects exactly one receiver for CONNECTIVITY_ACTION, so registering it twice would also
     * fail here.
     */
    @Test
    public void setupRegistersTheReceiverForConnectivityChanges() {
        List<String> registered = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                registered.add(w.broadcastReceiver.getClass().getSimpleName());
            }
        }
        assertEquals(List.of("NetworkChangeReceiver"), registered);
    }

    /**
     * Goes from the broadcast to NetworkChangeReceiver, then to getConnectivityStatusString, and
     * finally one "Connected" message to Unity.
     */
    @Test
    public void aConnectivityChangeSendsTheStatusToUnity() {
        network(TRANSPORT_WIFI);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of("InternetReachability.ConnectionStatusUpdate: Connected"), unityMessages());
    }

    /**
     * Each call sends one message, so four calls give four messages in order. Ethernet is named as
     * not connected, just like an inactive default network.
     */
    @Test
    public void statusStringNamesTheTransportAndTellsUnity() {
        network(TRANSPORT_WIFI);
        assertEquals("Wifi enabled", Networkutility.getConnectivityStatusString(activity));
        network(TRANSPORT_CELLULAR);
        assertEquals("Mobile data enabled", Networkutility.getConnectivityStatusString(activity));
        network(TRANSPORT_ETHERNET);
        assertEquals("Not connected to Internet", Networkutility.getConnectivityStatusString(activity));
        shadowOf(cm).setDefaultNetworkActive(false);
        assertEquals("Not connected to Internet", Networkutility.getConnectivityStatusString(activity));
        assertEquals(List.of("InternetReachability.ConnectionStatusUpdate: Connected",
                "InternetReachability.ConnectionStatusUpdate: Connected",
                "InternetReachability.ConnectionStatusUpdate: Disconnected",
                "InternetReachability.ConnectionStatusUpdate: Disconnected"), unityMessages());
    }

    /**
     * Clearing the static mActivity makes the queries answer as they do before setup.
     * getConnectivityStatusString takes its own context, so it still answers.
     */
    @Test
    public void beforeSetupTheQueriesSayNotConnectedButUnityMayAskForTheStatus() {
        ReflectionHelpers.setStaticField(Networkutility.class, "mActivity", null);
        assertFalse(Networkutility.isConnected());
        assertEquals("NOT_CONNECTED", Networkutility.getNetworkType());
        assertEquals("NOT_CONNECTED", Networkutility.getConnectionType());
        assertEquals("NOT_CONNECTED", Networkutility.getNetworkSpeed());
        network(TRANSPORT_CELLULAR);
        assertEquals("Mobile data enabled", Networkutility.getConnectivityStatusString(activity));
    }

    /**
     * Null capabilities model a network that disappears between getActiveNetwork and the
     * capabilities lookup.
     */
    @Test
    public void aNetworkLostBeforeItsCapabilitiesAreReadCountsAsNotConnected() {
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        assertEquals("Not connected to Internet", Networkutility.getConnectivityStatusString(activity));
        assertEquals("NOT_CONNECTED", Networkutility.getNetworkType());
        assertEquals("NOT_CONNECTED", Networkutility.getNetworkSpeed());
    }

    /**
     * Only Wi-Fi, cellular and Ethernet count as connected. Bluetooth and an inactive default
     * network do not.
     */
    @Test
    public void isConnectedCountsWifiCellularAndEthernetOnly() {
        for (int transport : new int[] {TRANSPORT_WIFI, TRANSPORT_CELLULAR, TRANSPORT_ETHERNET}) {
            network(transport);
            assertTrue(Networkutility.isConnected());
        }
        network(TRANSPORT_BLUETOOTH);
        assertFalse(Networkutility.isConnected());
        shadowOf(cm).setDefaultNetworkActive(false);
        assertFalse(Networkutility.isConnected());
    }

    /**
     * At API 22 the legacy NetworkInfo is used, and the result also depends on the ping. With the
     * same network, changing the ping host changes the result from true to false.
     */
    @Test
    public void belowApi23IsConnectedAlsoNeedsThePing() {
        olderApi(22, ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(Networkutility.isConnected());
        System.setProperty("networkutility.ping.host", "");
        assertFalse(Networkutility.isConnected());
    }

    /**
     * Unlike isConnected, Ethernet here gives NOT_CONNECTED.
     */
    @Test
    public void networkTypeNamesWifiAndMobileData() {
        network(TRANSPORT_WIFI);
        assertEquals("WIFI", Networkutility.getNetworkType());
        network(TRANSPORT_CELLULAR);
        assertEquals("MOBILE DATA", Networkutility.getNetworkType());
        network(TRANSPORT_ETHERNET);
        assertEquals("NOT_CONNECTED", Networkutility.getNetworkType());
    }

    /**
     * At the test's default API level, above 29, the answer is "3G" even on Wi-Fi.
     */
    @Test
    public void connectionTypeIsFixedAboveApi29() {
        network(TRANSPORT_WIFI);
        assertEquals("3G", Networkutility.getConnectionType());
    }

    /**
     * At API 29 the mobile subtype is mapped: EDGE to 2G, UMTS to 3G, LTE to 4G, NR to 5G and
     * UNKNOWN to UNKNOWN. Non-mobile types get their own strings, and a null NetworkInfo gives
     * NOT_CONNECTED.
     */
    @Test
    public void connectionTypeAtApi29ComesFromTheSubtype() {
        int[] subtypes = {NETWORK_TYPE_EDGE, NETWORK_TYPE_UMTS, NETWORK_TYPE_LTE, NETWORK_TYPE_NR, NETWORK_TYPE_UNKNOWN};
        String[] expected = {"2G", "3G", "4G", "5G", "UNKNOWN"};
        for (int i = 0; i < subtypes.length; i++) {
            olderApi(29, ConnectivityManager.TYPE_MOBILE, subtypes[i]);
            assertEquals(expected[i], Networkutility.getConnectionType());
        }
        olderApi(29, ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("Connected to WIFI Network", Networkutility.getConnectionType());
        olderApi(29, ConnectivityManager.TYPE_ETHERNET, 0);
        assertEquals("Not Connected to MobileData", Networkutility.getConnectionType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NOT_CONNECTED", Networkutility.getConnectionType());
    }

    /**
     * The RSSI bands are -50 and above for FAST, -51 to -70 for MODERATE and -71 to -90 for SLOW;
     * -91 gives LIMITED. Once the ping host changes, even a strong -40 gives LIMITED.
     */
    @Test
    public void wifiSpeedComesFromTheRssiOnceThePingAnswers() {
        network(TRANSPORT_WIFI);
        assertEquals("FAST", speedAtRssi(-50));
        assertEquals("MODERATE", speedAtRssi(-51));
        assertEquals("MODERATE", speedAtRssi(-70));
        assertEquals("SLOW", speedAtRssi(-71));
        assertEquals("SLOW", speedAtRssi(-90));
        assertEquals("LIMITED", speedAtRssi(-91));
        System.setProperty("networkutility.ping.host", "");
        assertEquals("LIMITED", speedAtRssi(-40));
    }

    /**
     * The kbps bands are 150 and below for SLOW, 151 to 549 for MODERATE and 550 to 1999 for GOOD;
     * 2001 gives EXCELLENT. Ethernet gives NOT_CONNECTED.
     */
    @Test
    public void mobileSpeedAboveApi29ComesFromTheDownstreamKbps() {
        assertEquals("SLOW", speedAtKbps(150));
        assertEquals("MODERATE", speedAtKbps(151));
        assertEquals("MODERATE", speedAtKbps(549));
        assertEquals("GOOD", speedAtKbps(550));
        assertEquals("GOOD", speedAtKbps(1999));
        assertEquals("UNKNOWN", speedAtKbps(2000));
        assertEquals("EXCELLENT", speedAtKbps(2001));
        network(TRANSPORT_ETHERNET);
        assertEquals("NOT_CONNECTED", Networkutility.getNetworkSpeed());
    }

    /**
     * At API 29 mobile speed comes from the subtype instead of the bandwidth: EDGE gives SLOW,
     * UMTS gives MODERATE and NR gives FAST.
     */
    @Test
    public void mobileSpeedAtApi29ComesFromTheSubtype() {
        int[] subtypes = {NETWORK_TYPE_EDGE, NETWORK_TYPE_UMTS, NETWORK_TYPE_NR, NETWORK_TYPE_UNKNOWN};
        String[] expected = {"SLOW", "MODERATE", "FAST", "UNKNOWN"};
        for (int i = 0; i < subtypes.length; i++) {
            olderApi(29, ConnectivityManager.TYPE_MOBILE, subtypes[i]);
            assertEquals(expected[i], Networkutility.getNetworkSpeed());
        }
    }

    /**
     * A second unregister must not throw, and no broadcast after it may reach Unity.
     */
    @Test
    public void afterUnregisteringNoChangeReachesUnityAndASecondCallIsHarmless() {
        Networkutility.unregisterConnectionListener();
        Networkutility.unregisterConnectionListener();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of(), unityMessages());
    }
}
