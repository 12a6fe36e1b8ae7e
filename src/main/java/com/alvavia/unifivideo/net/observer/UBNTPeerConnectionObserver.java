/*
 * Receives PeerConnection callbacks and passes them on. ICE gathering changes, local ICE
 * candidates and data channels opened by the remote peer go to the connection factory. ICE
 * connection states become EMS WebRtcEvents on the UI bus. mUIBus is filled by injection, and the
 * factory must be set with setUBNTWebRTCConnectionFactory before callbacks arrive. The stream,
 * track, renegotiation and candidate-removal callbacks are ignored.
 */
package com.alvavia.unifivideo.net.observer;

import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;

import javax.inject.Inject;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import timber.log.Timber;

public class UBNTPeerConnectionObserver implements PeerConnection.Observer {

    UBNTWebRTCConnectionFactory mWebRTC;

    @Inject UIBus mUIBus;

    public void setUBNTWebRTCConnectionFactory(UBNTWebRTCConnectionFactory webRTC) {
        mWebRTC = webRTC;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Timber.d("onSignalChange: " + signalingState.toString());
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // Only CONNECTED, FAILED and DISCONNECTED set a status; NEW, CHECKING and CLOSED leave it
        // null, and then nothing is posted.
        WebRtcEvent.STATUS status = null;
        Timber.d("onIceConnectionChange (ems): " + iceConnectionState.toString());
        switch (iceConnectionState) {
            case CONNECTED:
                status = WebRtcEvent.STATUS.OPEN;
                Timber.d("Connected to EMS.");
                break;
            case FAILED:
            // FAILED and DISCONNECTED are both reported as DISCONNECTED, so listeners cannot tell
            // them apart.
            case DISCONNECTED:
                status = WebRtcEvent.STATUS.DISCONNECTED;
                break;
            case NEW:
            case CHECKING:
            case CLOSED:
                break;
        }

        if (status != null) {
            // EMS connection events carry a null data channel, unlike the controller data-channel
            // events.
            mUIBus.post(new WebRtcEvent(WebRtcEvent.CONNECTION_TYPE.EMS, WebRtcEvent.EVENT_TYPE.CONNECTION, null, status));
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Timber.w("onIceConnectionReceivingChange: %s, not handled.", b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        // The gathering state is passed on without filtering; the factory decides what each state
        // means.
        mWebRTC.onIceGatheringChange(iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Each local candidate goes to the factory as soon as it is gathered, so the factory
        // collects them.
        mWebRTC.addLocalIceCandidate(iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // Channels opened by the remote side are passed to the factory instead of being observed
        // here.
        mWebRTC.addDataChannel(dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override public void onAddTrack(RtpReceiver rtpReceiver,
            MediaStream[] mediaStreams) {

    }
}
