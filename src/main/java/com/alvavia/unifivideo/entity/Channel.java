/*
 * Describes one video stream of a camera: a resolution id, a name, width, height and an enabled
 * flag. Lists of channels are built either from a JSON array of channel objects or from a legacy
 * object whose "video" member maps keys to stream settings. Instances also travel between Android
 * components as Parcelables. Ids read from JSON or a parcel pass through getChannelResolution, so
 * they end up as one of the three constants or null.
 */
package com.alvavia.unifivideo.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class Channel implements Parcelable {

    /**
     * Resolution ids as strings: "0" high, "1" medium, "2" low; RecordResolutionFragment writes
     * these values into recordingSettings.channel.
     */
    public static final String HIGH_RESOLUTION = "0";
    public static final String MEDIUM_RESOLUTION = "1";
    public static final String LOW_RESOLUTION = "2";

    @StringDef({HIGH_RESOLUTION, MEDIUM_RESOLUTION, LOW_RESOLUTION})
    public @interface ChannelResolution {}

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    /**
     * Returns an empty list for a null array; otherwise it adds one Channel per index, built from
     * the element at that position.
     */
    public static ArrayList<Channel> parseArray(@Nullable JSONArray jsonArray) {
        ArrayList<Channel> channelList = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                channelList.add(new Channel(jsonObject));
            }
        }

        return channelList;
    }

    /**
     * Returns an empty list for null input, logging a warning, and also when there is no "video"
     * member.
     */
    public static ArrayList<Channel> parseLegacyList(@Nullable JSONObject jsonObject) {
        ArrayList<Channel> channelList = new ArrayList<>();

        if (jsonObject != null) {
            JSONObject videoObject;

            if (jsonObject.has("video")) {
                videoObject = jsonObject.optJSONObject("video");
            } else {
                videoObject = new JSONObject();
            }

            // Each key under "video" yields one channel, including keys other than video1 to
            // video3, whose id stays null.
            Iterator<String> iterator = videoObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject videoJson = videoObject.optJSONObject(key);
                String channelId = null;

                // For example, a key "video2" holding {"width":1280,"height":720,"enabled":true}
                // gives a Channel with id "1", name "video2", size 1280x720 and enabled true.
                if (key.equals("video1")) {
                    channelId = HIGH_RESOLUTION;
                } else if (key.equals("video2")) {
                    channelId = MEDIUM_RESOLUTION;
                } else if (key.equals("video3")) {
                    channelId = LOW_RESOLUTION;
                }

                // Missing values default to 0 width, 0 height and disabled.
                int width = videoJson.optInt("width", 0);
                int height = videoJson.optInt("height", 0);
                boolean enabled = videoJson.optBoolean("enabled", false);

                channelList.add(new Channel(channelId, key, width, height, enabled));
            }
        } else {
            Timber.w("Could not parse legacy channel array since jsonObject is null.");
        }

        return channelList;
    }


    private String id;
    private String name;
    private int width;
    private int height;
    private boolean enabled;

    /**
     * Maps an id onto the matching constant and anything else, including null, to null; the result
     * equals the input whenever the input is one of the three ids.
     */
    private static String getChannelResolution(@Nullable String id) {
        if (LOW_RESOLUTION.equals(id)) {
            return Channel.LOW_RESOLUTION;
        } else if (MEDIUM_RESOLUTION.equals(id)) {
            return Channel.MEDIUM_RESOLUTION;
        } else if (HIGH_RESOLUTION.equals(id)) {
            return Channel.HIGH_RESOLUTION;
        } else {
            return null;
        }
    }

    /**
     * Reads in the order writeToParcel writes: id, name, width, height, then enabled as an int
     * where 1 means true.
     */
    protected Channel(Parcel in) {
        setId(getChannelResolution(in.readString()));
        setName(in.readString());
        setWidth(in.readInt());
        setHeight(in.readInt());
        setEnabled(in.readInt() == 1);
    }

    public Channel(JSONObject jsonObject) {
        // The null fallback yields null for a missing id, and getChannelResolution keeps it null.
        setId(getChannelResolution(jsonObject.optString("id", null)));
        setName(jsonObject.optString("name", null));
        setHeight(jsonObject.optInt("height", 0));
        setWidth(jsonObject.optInt("width", 0));
        setEnabled(jsonObject.optBoolean("enabled", false));
    }

    /**
     * Used by parseLegacyList, where the id comes from the key mapping rather than from
     * getChannelResolution.
     */
    protected Channel(@ChannelResolution String id, String name, int width, int height, boolean enabled) {
        this.setId(id);
        this.setName(name);
        this.setWidth(width);
        this.setHeight(height);
        this.setEnabled(enabled);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeInt(width);
        out.writeInt(height);
        // The boolean is stored as 1 or 0 because the Parcel constructor compares the int with 1.
        out.writeInt(enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Channel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", enabled=" + enabled +
                '}';
    }
}
