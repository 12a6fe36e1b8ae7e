/*
 * Event describing a change in a WebRTC connection: the kind of connection, whether it concerns
 * the connection itself or a data channel, an optional name, and the new STATUS. It implements
 * Serializable, and every field is an enum or a String, so instances can be serialized as they
 * are.
 */
package com.alvavia.unifivideo.otto.event;

import java.io.Serializable;

public class WebRtcEvent implements Serializable{

	public enum CONNECTION_TYPE{
		CONTROLLER,
		EMS,
	}
	
	public enum EVENT_TYPE {
		CONNECTION,
		DATA_CHANNEL,
	}
	
	public enum STATUS {
		CONNECTING,
		OPEN,
		CLOSING,
		DISCONNECTED,
		CLOSED,
		RESTARTED,
	}
	
	private CONNECTION_TYPE mConnectionType;
	
	private EVENT_TYPE mEventType;
	
	private String mConnectionName;
	
	private STATUS mStatus;
	
	public WebRtcEvent(CONNECTION_TYPE connectionType, EVENT_TYPE eventType, String connectionName, STATUS status){
		// connectionType, eventType and status must be non-null, or a NullPointerException naming
		// the field is thrown. Only connectionName may be null.
		if (connectionType == null) {
	        throw new NullPointerException("connectionType cannot be null.");
	    }
		if (eventType == null) {
	        throw new NullPointerException("eventType cannot be null.");
	    }
		if (status == null) {
	        throw new NullPointerException("status cannot be null.");
	    }
		
		mConnectionType = connectionType;
		mEventType = eventType;
		mConnectionName = connectionName;
		mStatus = status;
	}
	
	public CONNECTION_TYPE getConnectionType(){
		return mConnectionType;
	}
	
	public EVENT_TYPE getEventType(){
		return mEventType;
	}
	
	public String getConnectionName(){
		return mConnectionName;
	}
	
	public STATUS getStatus(){
		return mStatus;
	}

	@Override
	public String toString() {
		return "WebRtcEvent{" + "mConnectionType='" + mConnectionType + '\'' +
				", mEventType=" + mEventType +
				", mConnectionName=" + mConnectionName +
				", mStatus=" + mStatus +
				'}';
	}

}
