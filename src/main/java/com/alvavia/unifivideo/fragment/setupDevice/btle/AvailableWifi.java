/*
 * Describes one Wi-Fi access point offered during setup; Lombok's @Data generates its getters,
 * setters, equals, hashCode and toString.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import lombok.Data;

@Data
class AvailableWifi {

    private String[] authSuites;
    private int[] channel;
    private String encryption;
    private String essid;
    private String[] frequency;
    private String[] mac;
    private String quality;
    private int signalLevel;

    public AvailableWifi() {
    }

}
