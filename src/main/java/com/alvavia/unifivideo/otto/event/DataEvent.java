/*
 * Event naming a DATA_TYPE, with an extras Bundle for any further values, and getExtras never
 * returns null.
 */
package com.alvavia.unifivideo.otto.event;

import android.os.Bundle;

public class DataEvent {

	/**
	 * Public Bundle key whose string equals the constant's own name.
	 */
	public static final String EXTRA_ACTION = "EXTRA_ACTION";

    public enum DATA_TYPE {
        CAMERA,
        CAMERAS,
        NVRS,
        RECORDING,
        RECORDINGS,
        NVR_UPDATE
    }

    public enum ACTION_TYPE {
        CREATE,
        UPDATE,
        DELETE
    }
	
	private DATA_TYPE mDataType;

    private Bundle mExtras;

    public DataEvent(DATA_TYPE datatype){
        this(datatype, null);
    }
    public DataEvent(DATA_TYPE datatype, Bundle extras){
        mDataType = datatype;
        // A null Bundle is replaced by an empty one. A given Bundle is shared rather than copied,
        // so later edits by the sender show up here.
        if(extras != null) {
            mExtras = extras;
        } else {
            mExtras = new Bundle();
        }
    }

	public DATA_TYPE getDataType() {
		return mDataType;
	}

    public Bundle getExtras() {
        return mExtras;
    }

    @Override
    public String toString() {
        return "DataEvent{" +
                "mDataType=" + mDataType +
                ", mExtras=" + mExtras +
                '}';
    }
}
