/*
 * Holds the list of Wi-Fi access points reported during setup, read whole or one by index.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import java.util.List;

class ApListResponse {

    private List<AvailableWifi> apList;

    List<AvailableWifi> getApList () {
        return apList;
    }

    AvailableWifi getWifi(int index) {
        return apList.get(index);
    }
}
