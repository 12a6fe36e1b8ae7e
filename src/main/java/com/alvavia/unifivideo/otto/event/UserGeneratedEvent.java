/*
 * Event carrying one EVENT_TYPE that reports focus being lost or gained, set in the constructor
 * and read through getEventType.
 */
package com.alvavia.unifivideo.otto.event;

public class UserGeneratedEvent {

    public enum EVENT_TYPE{
        FOCUS_LOST,
        FOCUS_ACHIEVED
    }

    private EVENT_TYPE mEventType;

    public UserGeneratedEvent(EVENT_TYPE eventType) {
        this.mEventType = eventType;
    }

    public EVENT_TYPE getEventType(){
        return mEventType;
    }

    @Override
    public String toString() {
        return "UserGeneratedEvent{" +
                "mEventType=" + mEventType +
                '}';
    }

}
