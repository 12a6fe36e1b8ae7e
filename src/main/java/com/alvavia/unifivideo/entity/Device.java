/*
 * Parses one device-list item into an id, name, controller uuid and online flag, with a
 * no-argument constructor and setters for building one by hand.
 */
package com.alvavia.unifivideo.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorder linked to the signed-in cloud account, as listed by the device service.
 */
public class Device {

    private String id;
    private String name;
    /**
     * The same key that NVR.generateNVRFromCloudJSON stores as the NVR's uuid.
     */
    private String controllerUuid;
    private boolean online;

    public Device() {
    }

    /**
     * One item of the device service's device list.
     */
    public Device(JSONObject json) throws JSONException {
        // "deviceId" and "controllerUuid" are required, and either one missing throws
        // JSONException. A missing name stays null, and a missing "isOnline" reads as offline.
        id = json.getString("deviceId");
        name = json.optString("name", null);
        controllerUuid = json.getString("controllerUuid");
        online = json.optBoolean("isOnline", false);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getControllerUuid() {
        return controllerUuid;
    }

    public void setControllerUuid(String controllerUuid) {
        this.controllerUuid = controllerUuid;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        return "Device{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", controllerUuid='" + controllerUuid + '\'' +
                ", online=" + online +
                '}';
    }
}
