/*
 * Holds one recorder recording and builds it from either of two JSON formats sent by the recorder,
 * or from a Parcel. The JSON constructor looks for a "cause" key to pick the field names and the
 * camera reference to read. Event types from the two formats map to the one EVENT_TYPE enum.
 * writeToParcel and the Parcel constructor must keep the same field order, with null-flagged dates
 * and the event type written by name, so a recording can pass between Android components.
 */
package com.alvavia.unifivideo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recording of the recorder.
 */
public class Recording implements Parcelable {

    /**
     * Stored in the database by name (toString/valueOf), so the names must stay as they are.
     */
    public enum EVENT_TYPE {
        FULL_TIME,
        MOTION
    }

    /**
     * Rebuilds a recording through the Parcel constructor, which reads the fields in the order
     * writeToParcel wrote them.
     */
    public static final Creator<Recording> CREATOR = new Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel in) {
            return new Recording(in);
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };

    private String id;
    private boolean locked;
    /**
     * Only one of cameraId and cameraUuid is filled from JSON, depending on the format; the other
     * stays null.
     */
    private String cameraId;
    private String cameraUuid;
    /**
     * Null when the cause is missing or not one of the four strings parseEventType knows.
     */
    private EVENT_TYPE eventType;
    private boolean inProgress;
    private String notes;
    private Date startTime;
    private Date endTime;
    private String type;
    private String uuid;

    public Recording() {
    }

    /**
     * One recording of /api/2.0/recording (or an update pushed for it), in either controller
     * format: 3.1 sends "cause" ("fullTime"/"motion"), "archived" and camera uuids in "cameras";
     * the others send "eventType" ("fullTimeRecording"/"motionRecording"), "locked" and camera
     * ids. Times are epoch milliseconds.
     */
    public Recording(JSONObject json) throws JSONException {
        // Example:
        // {"_id":"a","cause":"motion","archived":true,"cameras":["u1"],"startTime":0,"endTime":5000}
        // gives v31 true, locked true, MOTION and cameraUuid "u1", with cameraId left null.
        boolean v31 = json.has("cause");

        // getString and getLong throw JSONException when the key is missing, so "_id", "startTime"
        // and "endTime" are required; every other field falls back to null or false.
        id = json.getString("_id");
        uuid = json.optString("uuid", null);
        locked = json.optBoolean(v31 ? "archived" : "locked", false);
        eventType = parseEventType(json.optString(v31 ? "cause" : "eventType", null));
        inProgress = json.optBoolean("inProgress", false);
        notes = json.optString("notes", null);
        type = json.optString("type", null);
        startTime = new Date(json.getLong("startTime"));
        endTime = new Date(json.getLong("endTime"));

        // Only the first camera is kept; an absent or empty array leaves both camera fields null.
        JSONArray cameras = json.optJSONArray("cameras");
        if (cameras != null && cameras.length() > 0) {
            if (v31) {
                cameraUuid = cameras.getString(0);
            } else {
                cameraId = cameras.getString(0);
            }
        }
    }

    protected Recording(Parcel in) {
        id = in.readString();
        // Booleans travel as int 1 or 0.
        locked = in.readInt() == 1;
        cameraId = in.readString();
        cameraUuid = in.readString();
        String eventTypeName = in.readString();
        // A null name stands for a null event type; a name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        eventType = eventTypeName != null ? EVENT_TYPE.valueOf(eventTypeName) : null;
        inProgress = in.readInt() == 1;
        notes = in.readString();
        startTime = readDate(in);
        endTime = readDate(in);
        type = in.readString();
        uuid = in.readString();
    }

    /**
     * Unknown causes give null.
     */
    private static EVENT_TYPE parseEventType(String cause) {
        // Accepts both the short and the "...Recording" spellings; a null cause matches neither,
        // because equals on a literal returns false for null.
        if ("fullTime".equals(cause) || "fullTimeRecording".equals(cause)) {
            return EVENT_TYPE.FULL_TIME;
        } else if ("motion".equals(cause) || "motionRecording".equals(cause)) {
            return EVENT_TYPE.MOTION;
        }
        return null;
    }

    private static Date readDate(Parcel in) {
        // A 0 flag means null, and no long follows it in the parcel.
        return in.readInt() == 1 ? new Date(in.readLong()) : null;
    }

    private static void writeDate(Parcel out, Date date) {
        // The presence flag lets a null date round-trip; without it readDate could not tell null
        // from epoch 0.
        out.writeInt(date != null ? 1 : 0);
        if (date != null) {
            out.writeLong(date.getTime());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraUuid() {
        return cameraUuid;
    }

    public void setCameraUuid(String cameraUuid) {
        this.cameraUuid = cameraUuid;
    }

    public EVENT_TYPE getEventType() {
        return eventType;
    }

    public void setEventType(EVENT_TYPE eventType) {
        this.eventType = eventType;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(locked ? 1 : 0);
        out.writeString(cameraId);
        out.writeString(cameraUuid);
        // Written with name() so that valueOf in the Parcel constructor finds the same constant.
        out.writeString(eventType != null ? eventType.name() : null);
        out.writeInt(inProgress ? 1 : 0);
        out.writeString(notes);
        writeDate(out, startTime);
        writeDate(out, endTime);
        out.writeString(type);
        out.writeString(uuid);
    }

    @Override
    public String toString() {
        // Notes, type and uuid are left out of this text.
        return "Recording{" +
                "id='" + id + '\'' +
                ", locked=" + locked +
                ", cameraId='" + cameraId + '\'' +
                ", cameraUuid='" + cameraUuid + '\'' +
                ", eventType=" + eventType +
                ", inProgress=" + inProgress +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
