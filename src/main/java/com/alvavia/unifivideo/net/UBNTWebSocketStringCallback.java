/*
 * Parses each text frame from the websocket as JSON and routes the outcome to the connection
 * factory given through setWebRTC, which must be set before frames arrive. A validation message
 * with result "ok" is ignored, and any other result becomes a NetworkErrorEvent. An
 * action:response whose response object holds sdp becomes an OFFER session description plus its
 * webRtcId. Every other message is dropped.
 */
package com.alvavia.unifivideo.net;

import com.koushikdutta.async.http.WebSocket;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

import timber.log.Timber;

public class UBNTWebSocketStringCallback implements WebSocket.StringCallback {

    UBNTWebRTCConnectionFactory mWebRTC;

    public UBNTWebRTCConnectionFactory getWebRTC() {
        return mWebRTC;
    }

    public void setWebRTC(UBNTWebRTCConnectionFactory webRTC) {
        mWebRTC = webRTC;
    }

    @Override
    public void onStringAvailable(String s) {
        try {
            Timber.d("onStringAvailable sdp received a string: " + s);
            JSONObject jsonObj = new JSONObject(s);
            // 0 and the null description mean "not found"; the check further down forwards an SDP
            // only when both were filled, so a response whose webRtcId is 0 is dropped.
            Long webRtcId = 0L;
            String description = null;

            if(jsonObj.has("message")){
                if(jsonObj.getString("message").equals("action:validation")) {
                    if(jsonObj.getString("result").equals("ok")) {
                        return;
                    } else {
                        NetworkErrorEvent networkErrorEvent = new NetworkErrorEvent("Validation error", s, false, null);
                        mWebRTC.onNetworkError(networkErrorEvent);
                        return;
                    }
                }else if(jsonObj.getString("message").equals("action:response")) {
                    JSONObject response = jsonObj.getJSONObject("response");
                    if(response.has("sdp")){
                        description = response.getString("sdp");
                        webRtcId = response.getLong("webRtcId");
                        Timber.d("sdp: "+description);
                    }
                }
            }

            if (description != null && webRtcId != 0) {
                SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, description);
                Timber.d("type: " + sdp.type);
                Timber.d("description: " + sdp.description);
                // The id is stored first, so it is already in place when onSDPGenerated runs.
                mWebRTC.setWebRTCId(webRtcId);
                mWebRTC.onSDPGenerated(sdp);
            }
        } catch (Exception e) {
            // Malformed JSON, or a missing key such as result, response or webRtcId, ends up here
            // and is only logged.
            Timber.e(e, null);
        }
    }
}
