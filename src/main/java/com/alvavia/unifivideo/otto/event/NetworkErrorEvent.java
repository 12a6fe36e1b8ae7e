/*
 * Event describing a failed network operation through a message, the raw response text, whether
 * the user should be told, and the cause. The three message constants let subscribers test which
 * operation failed with the isErrorWhile methods.
 */
package com.alvavia.unifivideo.otto.event;

public class NetworkErrorEvent {

    public static final String ERROR_RETREIVING_CAMERAS = "Unable to retrieve Cameras.";
    public static final String ERROR_UPDATING_CAMERA = "Unable to update camera.";
    public static final String ERROR_SAVING_CAMERA = "Unable to save camera settings.";

    private String message;
    private String response;
    private boolean notifyUserOnError;
    private Throwable throwable;

    /**
     * Short form that sets response and throwable to null and notifyUserOnError to true.
     */
    public NetworkErrorEvent(String message) {
        this(message, null, true, null);
    }

    public NetworkErrorEvent(String message, String response, boolean notifyUserOnError, Throwable throwable) {
        this.message = message;
        this.response = response;
        this.notifyUserOnError = notifyUserOnError;
        this.throwable = throwable;
    }

    /**
     * The match is exact and case-sensitive, so "Unable to retrieve cameras." with a lower-case c
     * returns false. A null message throws NullPointerException.
     */
    public boolean isErrorWhileRetreivingCameras() {
        return message.equals(ERROR_RETREIVING_CAMERAS);
    }

    /**
     * The save and update checks follow the same exact-match rule.
     */
    public boolean isErrorWhileSavingCamera() {
        return message.equals(ERROR_SAVING_CAMERA);
    }

    public boolean isErrorWhileUpdatingCamera() {
        return message.equals(ERROR_UPDATING_CAMERA);
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }

    public boolean isNotifyUserOnError() {
        return notifyUserOnError;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return "NetworkErrorEvent{" +
                "message='" + message + '\'' +
                ", response='" + response + '\'' +
                ", notifyUserOnError=" + notifyUserOnError +
                ", throwable=" + throwable +
                '}';
    }

}
