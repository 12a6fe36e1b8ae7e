package com.alvavia.emsplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavia.emsplayer.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One MP4 file of a recording's playlist: its media path under the recording, which may contain
 * "/", and its duration in ms. The parcel constructor reads fields in the order writeToParcel
 * writes them.
 */
public class Segment implements Parcelable {
    private String media;
    private long duration;

    /**
     * Reads "media" and "duration"; a missing or JSON-null media is null and a missing duration 0.
     */
    public Segment(JSONObject json) throws JSONException {
        media = JSONUtils.getJSONString(json, "media");
        duration = JSONUtils.getLong(json, "duration");
    }

    public Segment(Parcel in) {
        media = in.readString();
        duration = in.readLong();
    }

    public String getMedia() {
        return media;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "Segment{" +
            "media='" + media + '\'' +
            ", duration=" + duration +
            '}';
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(media);
        parcel.writeLong(duration);
    }

    public static final Parcelable.Creator<Segment> CREATOR
        = new Parcelable.Creator<Segment>() {
        @Override public Segment createFromParcel(Parcel in) {
            return new Segment(in);
        }

        @Override public Segment[] newArray(int i) {
            return new Segment[i];
        }
    };
}
