package com.alvavia.unifivideo.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the local ICE candidates of a connection attempt. Candidates are not trickled: once
 * gathering completes, generateSDPIceAnswer renders them as SDP attribute lines that are appended
 * to the local description.
 */
class IceCandidateManager {

    private final List<String> mCandidates = new ArrayList<>();

    /**
     * Takes IceCandidate.sdp, i.e. "candidate:..." without the "a=" prefix.
     */
    public synchronized void addIceCandidate(String candidate) {
        mCandidates.add(candidate);
    }

    public synchronized void clear() {
        mCandidates.clear();
    }

    /**
     * One "a=candidate:...\r\n" line per collected candidate, in the order they were found; empty
     * when there are none.
     */
    public synchronized String generateSDPIceAnswer() {
        StringBuilder lines = new StringBuilder();
        for (String candidate : mCandidates) {
            lines.append("a=").append(candidate).append("\r\n");
        }
        return lines.toString();
    }
}
