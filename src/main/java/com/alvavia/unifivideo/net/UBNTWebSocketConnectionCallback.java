/*
 * Runs when an attempt to open the cloud websocket finishes. On success it sends the stored
 * payload string, or reports error code WR-02 to the connection factory if the socket no longer
 * exists. On failure it stops the websocket service and sets the controller state to CLOSED. The
 * payload must be set with setContentsToSend before success() runs.
 */
package com.alvavia.unifivideo.net;

import timber.log.Timber;

public class UBNTWebSocketConnectionCallback implements CloudWebsocket.CloudWebsocketCallback {

    UBNTWebRTCConnectionFactory mWebRTC;
    CloudWebsocket mCloudWebsocket;
    String mContentsToSend;

    public UBNTWebSocketConnectionCallback(UBNTWebRTCConnectionFactory controller, CloudWebsocket cloudWebsocket) {
        mWebRTC = controller;
        mCloudWebsocket = cloudWebsocket;
    }

    public String getContentsToSend() {
        return mContentsToSend;
    }

    public void setContentsToSend(String contentsToSend) {
        mContentsToSend = contentsToSend;
    }

    @Override
    public void success() {
        try {
            if (mCloudWebsocket.websocketExists()) {
                Timber.v("UBNTWebSocketConnectionCallback sdp mCloudWebsocket.send:" + mContentsToSend);
                mCloudWebsocket.send(mContentsToSend);
            } else {
                mWebRTC.sendNetworkErrorEvent("WR-02");
            }
        } catch (Exception e) {
            // Exceptions from send or from the error report are only logged, so the caller is not
            // told the payload was lost.
            Timber.e(e, null);
        }
    }

    @Override
    public void failure() {
        Timber.e("could not open websocket.");
        mCloudWebsocket.stopWebsocketService();
        mWebRTC.setControllerState(UBNTWebRTCConnectionFactory.STATE.CLOSED);
    }
}
