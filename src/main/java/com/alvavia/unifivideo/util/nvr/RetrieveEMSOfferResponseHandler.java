/*
 * Negotiates the WebRTC connection to the EMS. connectToEMS posts the camera SDP to the offer
 * endpoint with this handler as callback. processResponse turns the returned offer into a fresh
 * EMS peer connection and starts an answer. setWebRTC must be called before either method, because
 * both use the connection factory it stores.
 */
package com.alvavia.unifivideo.util.nvr;

import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver;
import com.alvavia.unifivideo.net.observer.UBNTSdpObserver;
import com.alvavia.unifivideo.util.JsonResponseHandler;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import retrofit.client.Header;

import timber.log.Timber;

public class RetrieveEMSOfferResponseHandler extends JsonResponseHandler {
    private UBNTWebRTCConnectionFactory mWebRTC;
    private UBNTSdpObserver mUBNTSdpObserver = new UBNTSdpObserver();

    @Inject
    UBNTPeerConnectionObserver mEmsObserver;

    @Override
    public void processResponse(int mStatusCode, List<Header> mHeader, JSONObject mResponse) {
        try {
            JSONArray dataArray = mResponse.getJSONArray("data");
            // Only the first offer is used. An empty array throws here, is logged below, and
            // leaves the factory and existing connection untouched.
            JSONObject emsOffer = dataArray.getJSONObject(0);
            String emsSdp = emsOffer.getString("sdp");
            int protocolId = emsOffer.getInt("protocolId");
            mWebRTC.setEMSProtocolId(protocolId);
            Timber.d("EMS SDP Offer: " + emsSdp);

            // Old EMS connections are closed first. Then the observer gets the factory before the
            // new peer connection that reports to it is created.
            mWebRTC.closeEmsConnections();
            mEmsObserver.setUBNTWebRTCConnectionFactory(mWebRTC);
            PeerConnection emsPC = mWebRTC.createEmsPeerConnection(mEmsObserver);
            mUBNTSdpObserver.setPeerConnection(emsPC);
            mWebRTC.clearIceCandidateManager();
            SessionDescription emsSdpOffer = new SessionDescription(SessionDescription.Type.OFFER, emsSdp);
            Timber.d("type: " + (emsSdpOffer.type));
            Timber.d("description: " + emsSdpOffer.description);
            // The remote offer must be applied before createAnswer. The shared SDP observer, bound
            // to this connection above, receives both callbacks.
            emsPC.setRemoteDescription(mUBNTSdpObserver, emsSdpOffer);
            emsPC.createAnswer(mUBNTSdpObserver, mWebRTC.generateMediaConstraints());

        } catch (Exception e) {
            Timber.e(e, null);
        }
    }

    public void setWebRTC(UBNTWebRTCConnectionFactory WebRTC) {
        mWebRTC = WebRTC;
    }

    public void connectToEMS(String cameraSdp) {
        PeerConnection emsPC = mWebRTC.getEmsPeerConnection();
        // A new offer is requested only when there is no EMS connection or its ICE state is
        // anything other than CONNECTED.
        if (emsPC == null || emsPC.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED) {
            mWebRTC.sendApiRequest("/api/2.0/webrtc/video/offer", "POST", null, cameraSdp, this);
        }
    }
}
