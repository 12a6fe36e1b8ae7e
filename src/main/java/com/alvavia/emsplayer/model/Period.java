/*
 * Holds a time range (start, end), a segment offset and a list of Segment objects, and moves them
 * between JSON and Android parcels. The JSON constructor reads fields through JSONUtils, so a
 * missing or null number becomes 0 and a missing or null segments array gives an empty list.
 * writeToParcel and the Parcel constructor must use the same field order: start, end,
 * segmentOffset, then the segments as a Parcelable array. CREATOR is how the Android framework
 * rebuilds a Period from a parcel.
 */
package com.alvavia.emsplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavia.emsplayer.util.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Period implements Parcelable {
    private long start;
    private long end;
    private long segmentOffset;
    /**
     * Starts as a growable ArrayList so the JSON constructor can append to it; the Parcel
     * constructor replaces it with a fixed-size Arrays.asList view, on which add and remove throw
     * UnsupportedOperationException.
     */
    private List<Segment> segments = new ArrayList<>();

    public Period() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; if either order changes,
     * values land in the wrong fields.
     */
    public Period(Parcel in) {
        start = in.readLong();
        end = in.readLong();
        segmentOffset = in.readLong();
        // Parcel returns a Parcelable[], so copy it into a typed array
        Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
        // Arrays.copyOf with Segment[].class builds a typed array, so the list elements are
        // Segment rather than Parcelable.
        segments = Arrays.asList(Arrays.copyOf(parcelables, parcelables.length, Segment[].class));
    }

    public Period(JSONObject json) throws JSONException {
        start = JSONUtils.getLong(json, "start");
        end = JSONUtils.getLong(json, "end");
        segmentOffset = JSONUtils.getLong(json, "segmentOffset");
        // The empty default makes the loop run zero times when "segments" is absent or JSON null.
        JSONArray jsonSegments = JSONUtils.getJSONArray(json, "segments", new JSONArray());
        for (int i = 0; i < jsonSegments.length(); i++) {
            // Throws JSONException if an element of the array is not a JSON object, which aborts
            // the whole Period.
            JSONObject jobj = jsonSegments.getJSONObject(i);
            Segment segment = new Segment(jobj);
            this.segments.add(segment);
        }
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getSegmentOffset() {
        return segmentOffset;
    }

    public void setSegmentOffset(long segmentOffset) {
        this.segmentOffset = segmentOffset;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public void setSegments(List<Segment> segments) {
        this.segments = segments;
    }

    @Override
    public String toString() {
        return "Period{" +
            "start=" + start +
            ", end=" + end +
            ", segmentOffset=" + segmentOffset +
            ", segments=" + segments +
            '}';
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor depends on.
     */
    @Override public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(start);
        parcel.writeLong(end);
        parcel.writeLong(segmentOffset);
        // Presizing the array lets toArray fill it in place, in list order.
        Segment[] segmentsArray = new Segment[this.segments.size()];
        this.segments.toArray(segmentsArray);
        parcel.writeParcelableArray(segmentsArray, 0);
    }

    /**
     * Android looks up this static field by name to unmarshal Period instances, including arrays
     * of them via newArray.
     */
    public static final Parcelable.Creator<Period> CREATOR
        = new Parcelable.Creator<Period>() {
        @Override public Period createFromParcel(Parcel in) {
            return new Period(in);
        }

        @Override public Period[] newArray(int i) {
            return new Period[i];
        }
    };
}
