/*
 * Event carrying one EVENT_TYPE that names a toolbar action.
 */
package com.alvavia.unifivideo.otto.event;

public class ToolbarEvent {

    public enum EVENT_TYPE {
        DOWNLOAD_RECORDING,
        MAGIC_ZOOM
    }
	
	EVENT_TYPE mEventType;
	
	/**
	 * The type is stored as given, and null is not rejected.
	 */
	public ToolbarEvent(EVENT_TYPE eventType){
		mEventType = eventType;
	}
	
	public EVENT_TYPE getEventType(){
		return mEventType;
	}

    @Override
    public String toString() {
        return "TabMenuEvent{" +
                "mEventType=" + mEventType +
                '}';
    }
}
