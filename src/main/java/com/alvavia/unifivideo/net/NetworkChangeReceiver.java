package com.alvavia.unifivideo.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Watches connectivity while a WebRTC connection to the controller exists. The peer connection is
 * bound to the network it was made on (setOriginalNetwork); when the active network goes away or
 * becomes another one (type or extra info differ, as areControllerConnectionsOpen compares them),
 * the open connections are closed so the next request reconnects. Closing clears the original
 * network again, so later broadcasts are ignored until the next connect.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Inject
    ConnectivityManager mConnectivityManager;
    @Inject
    UBNTWebRTCConnectionFactory mWebRTCConnectionFactory;

    private NetworkInfo mOriginalNetwork;

    @Inject
    public NetworkChangeReceiver() {
    }

    public synchronized void setOriginalNetwork(NetworkInfo originalNetwork) {
        mOriginalNetwork = originalNetwork;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkInfo original;
        synchronized (this) {
            original = mOriginalNetwork;
        }
        if (original == null) {
            return;
        }
        NetworkInfo active = mConnectivityManager.getActiveNetworkInfo();
        boolean sameNetwork = active != null
                && active.getType() == original.getType()
                && (original.getExtraInfo() == null ? active.getExtraInfo() == null : original.getExtraInfo().equals(active.getExtraInfo()));
        if (!sameNetwork) {
            Timber.i("Network changed from %s to %s, closing the WebRTC connections.", original, active);
            mWebRTCConnectionFactory.closeOpenConnections();
        }
    }
}
