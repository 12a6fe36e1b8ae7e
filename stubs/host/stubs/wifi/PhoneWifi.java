// Stand-in for the phone's Wi-Fi system side (what answers WifiManager and ConnectivityManager),
// behind Robolectric's Wi-Fi shadows: the network the phone is on, and the one an app enabled.
package stubs.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's Wi-Fi, as the host (a test or the console host) plays it: join() puts the phone on
 * a network and tells the apps (CONNECTIVITY_ACTION, sticky as Android sends it, so a receiver
 * registered later hears the current state at once); enabled() is the network an app last asked
 * to join (WifiManager.enableNetwork), for the host to join it.
 */
public final class PhoneWifi {

    private PhoneWifi() {
    }

    /** The phone's Wi-Fi is on ssid (null: none), and says so to the apps. */
    public static void join(Context context, String ssid) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(info).setExtraInfo(ssid != null ? "\"" + ssid + "\"" : null);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid != null ? ssid : "<unknown ssid>");
        shadowOf(wifi(context)).setConnectionInfo(wifiInfo);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        ShadowLooper.idleMainLooper();
    }

    /** The SSID of the network an app last asked the phone to join (null: none). */
    public static String enabled(Context context) {
        Pair<Integer, Boolean> last = shadowOf(wifi(context)).getLastEnabledNetwork();
        return last == null || shadowOf(wifi(context)).getWifiConfiguration(last.first) == null ? null
                : shadowOf(wifi(context)).getWifiConfiguration(last.first).SSID.replace("\"", "");
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
