package com.alvavia.unifivideo.net.observer;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import timber.log.Timber;

/**
 * Serves the remote offer, the answer and the local description of one peer connection. A created
 * answer becomes the local description, which starts ICE gathering; the gathered candidates are
 * appended to it when the answer is sent. setPeerConnection must be called before the answer is
 * created.
 */
public class UBNTSdpObserver implements SdpObserver {

    private PeerConnection mPeerConnection;

    public void setPeerConnection(PeerConnection peerConnection) {
        mPeerConnection = peerConnection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Timber.d("SDP %s created, setting it as the local description.", sessionDescription.type);
        mPeerConnection.setLocalDescription(this, sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        Timber.d("SDP set.");
    }

    @Override
    public void onCreateFailure(String error) {
        Timber.e("SDP could not be created: %s", error);
    }

    @Override
    public void onSetFailure(String error) {
        Timber.e("SDP could not be set: %s", error);
    }
}
