package com.alvavia.unifivideo.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import timber.log.Timber;

public class NetworkUtils {
    public static final String LOG_TAG = NetworkUtils.class.getSimpleName();

    /**
     * Connects to the Wi-Fi network with the given SSID.  It creates a new config for this network if it doesn't exist
     * in the device.
     *
     * @param context the context
     * @param ssid    expected to be WITHOUT double-quote characters
     */
    public static boolean connectToWifiNetwork(Context context, String ssid) {
        try {
            Timber.w("connectToWifiNetwork called, ssid=" + ssid);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // See if the device currently knows about that network
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            // Check if the configured networks already have this SSID we are trying to connect to
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID.replace("\"", "").equals(ssid.replace("\"", ""))) {
                    // The network known to device, use the existing info
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(existingConfig.networkId, true);
                    return wifiManager.reconnect();
                }
            }

            // We have determined that we need to add a new netwrk configuration for this SSID
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            int netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            return wifiManager.reconnect();

        } catch (Exception ex) {
            Timber.e(ex, null);
        }

        return false;
    }

    /**
     * Connects to the already configured Wi-Fi network with the given network id.
     *
     * @param context       the context
     * @param networkConfig a configured network id
     */
    public static boolean connectToWifiNetwork(Context context, int networkConfig) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkConfig, true);
        return wifiManager.reconnect();
    }

    /**
     * Removes the the Wi-Fi network with the given SSID from the list of configured networks.
     *
     * @param context the context
     * @param ssid    expected to be WITHOUT double-quote characters
     */
    public static boolean removeWifiNetwork(Context context, String ssid) {
        try {
            Timber.w("removeWifiNetwork called, ssid=" + ssid);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // See if the device currently knows about that network
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            // Check if the configured networks already have this SSID we are trying to connect to
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID.replace("\"", "").equals(ssid.replace("\"", ""))) {
                    return wifiManager.removeNetwork(existingConfig.networkId);
                }
            }
        } catch (Exception ex) {
            Timber.e(ex, null);
        }

        return false;
    }

    public static boolean isAirplaneModeOn(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    public static HostnameVerifier getNonVerifyingHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostName, SSLSession session) {
                return true;
            }
        };
    }

    public static TrustManager[] getNonVerifyingTrustManagers() {
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        }
        };
    }

    public static String getResponseBodyAsString(Response response, boolean logBody) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getBody().in()));
        String inputLine;
        StringBuilder stringBuilder = new StringBuilder();

        while ((inputLine = in.readLine()) != null) {
            stringBuilder.append(inputLine);
        }

        if (logBody) {
            Timber.d("response: %s", stringBuilder);
        }

        return stringBuilder.toString();
    }

    public static JSONObject getResponseBodyAsJSONObject(Response response, boolean logBody) throws IOException, JSONException {
        return new JSONObject(getResponseBodyAsString(response, logBody));
    }

    public static JSONArray getResponseBodyAsJSONArray(Response response, boolean logBody) throws IOException, JSONException {
        return new JSONArray(getResponseBodyAsString(response, logBody));
    }
}
