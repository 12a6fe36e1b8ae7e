/*
 * Event carrying a provisioning TYPE plus an extras Bundle for further details.
 */
package com.alvavia.unifivideo.otto.event;

import android.os.Bundle;

public class CameraProvisioningEvent {

    public enum TYPE {
        CAMERA_DETECTED,
        CAMERA_NOT_DETECTED,
        CAMERA_FIRMWARE_UPGRADING,
        CAMERA_PROVISIONED,
        CAMERA_NOT_PROVISIONED,
    }

    private TYPE mType;
    private Bundle mExtras;

    public CameraProvisioningEvent(TYPE type) {
        this(type, null);
    }

    public CameraProvisioningEvent(TYPE type, Bundle extras) {
        mType = type;
        // A null Bundle becomes an empty one, so getExtras never returns null. A non-null Bundle
        // is kept as the same instance, not copied.
        if (extras != null) {
            mExtras = extras;
        } else {
            mExtras = new Bundle();
        }
    }

    public TYPE getType() {
        return mType;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
