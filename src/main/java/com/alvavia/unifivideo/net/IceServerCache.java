package com.alvavia.unifivideo.net;

import com.alvavia.unifivideo.entity.DynamicRtcConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * The STUN and TURN servers handed to each new peer connection, built from the TURN configuration
 * of the device service. The TURN server carries that configuration's credentials; an empty URI
 * (the default TURN URI is "") adds no server.
 */
class IceServerCache {

    private final List<PeerConnection.IceServer> mIceServers = new ArrayList<>();

    public void clear() {
        mIceServers.clear();
    }

    public void generateCacheFromDynamicRtcConfiguration(DynamicRtcConfiguration configuration) {
        String stunUri = configuration.getFirstStunUriOrDefault();
        if (stunUri != null && !stunUri.isEmpty()) {
            mIceServers.add(new PeerConnection.IceServer(stunUri));
        }
        String turnUri = configuration.getFirstTurnUriOrDefault();
        if (turnUri != null && !turnUri.isEmpty()) {
            mIceServers.add(new PeerConnection.IceServer(turnUri, configuration.getUsername(), configuration.getPassword()));
        }
    }

    public List<PeerConnection.IceServer> getIceServers() {
        return new ArrayList<>(mIceServers);
    }
}
