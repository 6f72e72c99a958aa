/*
 * Answers Unity's questions about the device's network: whether it is online, which transport it
 * uses, which mobile generation it is on and how fast the link looks. setupReachability must run
 * first, because it caches the current Unity activity in a static field and registers a
 * NetworkChangeReceiver for connectivity broadcasts; until then every query that checks mActivity
 * returns false or NOT_CONNECTED. Each query fetches the ConnectivityManager again, using
 * NetworkCapabilities on newer API levels and NetworkInfo below them. Some older-path answers, and
 * every Wi-Fi speed answer, also run a one-packet ping and wait for it, blocking the calling
 * thread.
 */
package com.lannevel.internetreachabilityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class Networkutility {
    /**
     * Private status codes returned by getConnectivityStatus and compared only inside this class;
     * they are not the ConnectivityManager TYPE_ constants, which the NetworkInfo branches use
     * instead.
     */
    private static int TYPE_WIFI = 1;
    private static int TYPE_MOBILE = 2;
    private static int TYPE_NOT_CONNECTED = 0;
    private static final String DEBUG_TAG = "NetworkTag";

    /**
     * Shared by every public query and by registration; set only in setupReachability, so a null
     * value means setup has not run yet.
     */
    private static Activity mActivity;
    private static NetworkChangeReceiver mNetworkReceiver;


    /**
     * Must be called once before the other queries; it reads the activity Unity currently shows,
     * builds a fresh receiver and registers it for connectivity broadcasts through that activity.
     */
    public static void setupReachability() {
        mActivity = UnityPlayer.currentActivity;
        mNetworkReceiver = new NetworkChangeReceiver();
        registerNetworkBroadcast();
    }


    /**
     * Both fields are checked so that registration quietly does nothing if Unity has no current
     * activity yet.
     */
    private static void registerNetworkBroadcast() {
        if (mNetworkReceiver != null && mActivity != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mActivity.registerReceiver(mNetworkReceiver, filter);
        }
    }

    //Unity Call this to check if user is connected
    public static boolean isConnected() {
        // Starts false, so a missing activity, no active network or an unmatched transport all
        // report offline.
        boolean isConnected = false; // Initial Value
        if (mActivity != null) {
            ConnectivityManager connectivityManager = getConnectivityManager();

            // From API 23 the answer comes from transport flags alone, with no ping: an active
            // network with Wi-Fi, cellular or Ethernet transport counts as connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapability = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapability != null && (networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                        isConnected = true;
                    }
                }
            } else {

                NetworkInfo networkInfo = null;
                if (connectivityManager != null) networkInfo = connectivityManager.getActiveNetworkInfo();
                // -1 is kept when there is no active network info, so neither branch below matches
                // and the result stays false.
                int type = -1;
                if (networkInfo != null)
                    type = networkInfo.getType();

                // On the older path only Wi-Fi and mobile types can be connected, and each also
                // needs a successful ping, so an Ethernet link or a network without internet
                // reports false.
                if (type == ConnectivityManager.TYPE_WIFI) {
                    isConnected = networkInfo.isConnected() && isInternetReachable();
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    isConnected = networkInfo.isConnected() && isInternetReachable();
                }
            }
        }
        return isConnected;
    }

    //Pings a public DNS server once to check that the internet is reachable
    private static boolean isInternetReachable() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // The ping host can be overridden through the networkutility.ping.host system
            // property; -c 1 sends a single packet so the wait stays short.
            Process ipProcess = runtime.exec("ping -c 1 " + System.getProperty("networkutility.ping.host", "8.8.8.8"));
            // waitFor blocks until the ping process exits, so this call, and every caller, waits
            // for the ping to finish.
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            Log.d("printLog", "exitValue" + exitValue);
            // ping exits with 0 only when a reply came back; any other exit code, or an exception
            // caught below, yields false.
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("printLog", "" + e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d("printLog", "" + e.getMessage());
        }
        return false;
    }

    /**
     * Check the status of connected network
     *
     * @param context
     * @return - Int (TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED)
     */
    private static int getConnectivityStatus(Context context) {
        // On API 23 and above, Wi-Fi is tested before cellular, so a network reporting both
        // transports is classed as TYPE_WIFI; any other transport falls through to
        // TYPE_NOT_CONNECTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapability = connectivityManager.getNetworkCapabilities(network);
                if (networkCapability != null && networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return TYPE_WIFI;
                }
                if (networkCapability != null && networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return TYPE_MOBILE;
                }
            }
            return TYPE_NOT_CONNECTED;
        } else {
            NetworkInfo activeNetwork = getNetworkInfo(context);
            // Below API 23 this also calls isConnected, which uses the cached mActivity rather
            // than the passed context, so the result depends on setupReachability having run and
            // on the ping succeeding.
            if (activeNetwork != null && isConnected()) {
                // Differentiate between Wi-Fi and Mobile data connections
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                }
            }
            return TYPE_NOT_CONNECTED;
        }
    }

    /**
     * Pushes the current status to the Unity object InternetReachability through its
     * ConnectionStatusUpdate method, sending Connected for Wi-Fi or mobile and Disconnected
     * otherwise, then returns a readable description of the same status.
     */
    public static String getConnectivityStatusString(Context context) {
        String connectivityStatus = null;
        int conn = getConnectivityStatus(context);

        // getConnectivityStatus returns only these three codes, so one branch always runs and the
        // null starting value is never returned.
        if (conn == TYPE_WIFI) {
            UnityPlayer.UnitySendMessage("InternetReachability", "ConnectionStatusUpdate", "Connected");
            connectivityStatus = "Wifi enabled";
        } else if (conn == TYPE_MOBILE) {
            UnityPlayer.UnitySendMessage("InternetReachability", "ConnectionStatusUpdate", "Connected");
            connectivityStatus = "Mobile data enabled";
        } else if (conn == TYPE_NOT_CONNECTED) {
            UnityPlayer.UnitySendMessage("InternetReachability", "ConnectionStatusUpdate", "Disconnected");
            connectivityStatus = "Not connected to Internet";
        }
        return connectivityStatus;
    }


    //Unity call to get network type
    public static String getNetworkType() {
        // Unlike isConnected, this never pings: it only reports the kind of link, so an attached
        // network without internet still gives WIFI or MOBILE DATA.
        if (mActivity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager = getConnectivityManager();
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapability = connectivityManager.getNetworkCapabilities(network);
                    // Wi-Fi wins over cellular when both transports are present; Ethernet or any
                    // other transport falls through to NOT_CONNECTED at the end.
                    if (networkCapability != null && networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "WIFI";
                    }
                    if (networkCapability != null && networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return "MOBILE DATA";
                    }
                }

            } else {
                // On the older path the type comes straight from the active NetworkInfo, whether
                // or not it is currently connected.
                NetworkInfo networkInfo = getNetworkInfo(mActivity);
                if (networkInfo != null) {
                    int type = networkInfo.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        return "WIFI";
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        return "MOBILE DATA";
                    }
                }
            }
        }
        return "NOT_CONNECTED";
    }

    /**
     * get network info
     * @return - Return the connected Network name
     */
    //Unity call to get connection type
    public static String getConnectionType() {
        // Kept as the result only when there is no activity or no active network info; every other
        // path returns its own string.
        String connectionType = "NOT_CONNECTED";

        if (mActivity != null) {

            // Q is API 29, so from API 30 the answer is returned before any network lookup.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                return "3G";//fixed value above API 29
            }
            NetworkInfo networkInfo = getNetworkInfo(mActivity);
            if (networkInfo != null) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();

                // Mobile subtypes are grouped by generation; for example NETWORK_TYPE_HSPAP gives
                // 3G and NETWORK_TYPE_NR gives 5G.
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            connectionType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            connectionType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19:
                            connectionType = "4G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            connectionType = "5G";
                            break;
                        // Any subtype not listed returns at once instead of breaking, so no
                        // generation label is produced for it.
                        default:
                            return "UNKNOWN";
                    }
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    return "Connected to WIFI Network";
                } else {
                    return "Not Connected to MobileData";
                }
            }
        }

        return connectionType;
    }


    /**
     * Returns a speed class: for Wi-Fi it comes from signal strength, for mobile from bandwidth on
     * newer APIs or from the radio subtype on older ones.
     */
    public static String getNetworkSpeed() {

        if (mActivity != null) {
            // Above API 29 the class comes from NetworkCapabilities; below, from the NetworkInfo
            // type and subtype.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                ConnectivityManager connectivityManager = getConnectivityManager();
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapability = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapability != null && networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        // The Wi-Fi RSSI is read from WifiManager instead of the capabilities
                        // object; the classification then also pings before choosing a class.
                        WifiInfo wifiInfo = getWifiInfo(mActivity);
                        return getWifiSignalStrength(wifiInfo.getRssi());
                    }
                    if (networkCapability != null && networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        // The platform's downstream estimate in Kbps; for example 800 Kbps falls
                        // in the 550 to 1999 band and is classed GOOD.
                        int downLinkBandWidth = networkCapability.getLinkDownstreamBandwidthKbps();

                        return getMobileNetworkBandWidth(downLinkBandWidth);
                    }
                }
                return "NOT_CONNECTED";
            } else {
                NetworkInfo networkInfo = getNetworkInfo(mActivity);
                // -1 stands for no active network info, so neither branch matches and
                // NOT_CONNECTED is returned.
                int type = -1;
                if (networkInfo != null) {
                    type = networkInfo.getType();
                }

                if (type == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = getWifiInfo(mActivity);
                    return getWifiSignalStrength(wifiInfo.getRssi());
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    // networkInfo is non-null here because the type only leaves -1 when it was
                    // read from it.
                    return getMobileNetworkSignalStrength(networkInfo.getSubtype());
                }
            }
        }
        return "NOT_CONNECTED";
    }


    /**
     * Classifies RSSI in dBm only after a successful ping; for example -60 gives MODERATE, -80
     * gives SLOW, and anything below -90 or a failed ping gives LIMITED.
     */
    private static String getWifiSignalStrength(int rssi) {
        // The ping runs before the thresholds, so even a strong signal reports LIMITED when the
        // internet cannot be reached.
        if(isInternetReachable()) {
            if (rssi >= -50) {
                return "FAST";
            }
            if (rssi < -50 && rssi >= -70) {
                return "MODERATE";
            }
            if (rssi < -70 && rssi >= -90) {
                return "SLOW";
            }
        }
        return "LIMITED";
    }


    /**
     * Makes the mNetworkReceiver unregister from the network listener
     */
    public static void unregisterConnectionListener() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second call, or a call after a failed registration, only prints the
        // stack trace.
        try {
            // Both references must be set, which only happens after setupReachability.
            if (mActivity != null && mNetworkReceiver != null)
                mActivity.unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Helper Methods
     */

    /**
     * Checks for the info of the Network and returns the {@linkplain NetworkInfo}
     *
     * @param context
     * @return - Network Information about the connected network
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        // Returns the active network's info, or null when no network is active; callers check for
        // null before reading its type.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Checks for the wifi connection detail and returns the {@linkplain WifiInfo}
     *
     * @param context
     * @return - Wifi Connection Information about the connected network
     */
    private static WifiInfo getWifiInfo(Context context) {
        // The application context is used to obtain WifiManager rather than the activity itself.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    private static ConnectivityManager getConnectivityManager() {
        // Needs mActivity to be set; callers check it.
        return (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Here we can define our own custom speed
     *
     * @param downLinkBandWidth - Downstream bandwidth in Kbps.
     * @return - Returns String specifying the bandwidth class.
     */
    private static String getMobileNetworkBandWidth(int downLinkBandWidth) {
        // Bands are inclusive at 150 and exclusive at 550 and 2000; for example 150 Kbps gives
        // SLOW, 151 gives MODERATE and 2500 gives EXCELLENT.
        if (downLinkBandWidth <= 150)
            return "SLOW";
        else if (downLinkBandWidth < 550)
            return "MODERATE";
        else if (downLinkBandWidth < 2000)
            return "GOOD";
        else if (downLinkBandWidth > 2000)
            return "EXCELLENT";
        else
            return "UNKNOWN";
    }

    /**
     * Here we can define our own custom speed
     *
     * @param subType - Helps in defining the subType of Network.
     * @return - Returns String specifying the signal strength.
     */
    private static String getMobileNetworkSignalStrength(int subType) {

        // Uses the same subtype groups as getConnectionType, mapping 2G subtypes to SLOW, 3G to
        // MODERATE and 4G or 5G to FAST; unlisted subtypes give UNKNOWN.
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "SLOW";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "MODERATE";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19:
            case TelephonyManager.NETWORK_TYPE_NR:
                return "FAST";
            default:
                return "UNKNOWN";
        }
    }
}
