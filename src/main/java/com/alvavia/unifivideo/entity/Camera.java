/*
 * Holds one recorder camera parsed from the server's JSON and keeps that JSON next to the typed
 * fields. The JSON constructor copies fields out and builds the channel list, which the channel
 * queries then search. The two setting setters write through to the JSON with putIntoJson, so the
 * typed field and the JSON stay in step. writeToParcel and the Parcel constructor must list fields
 * in the same order, since a Parcel carries values without names.
 */
package com.alvavia.unifivideo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A camera of the recorder. The server's JSON is kept whole: settings screens read and change it,
 * and NVRManager.saveCamera sends it back as it is.
 */
public class Camera implements Parcelable {

    // keys of the server JSON that stand for the two switchable settings
    private static final String JSON_ENABLE_SOUND_ALERT = "enableSoundAlert";
    private static final String JSON_ENABLE_STATUS_LED = "enableStatusLed";

    /**
     * Android calls this to rebuild a Camera from a Parcel, for example when one is passed in an
     * Intent or Bundle.
     */
    public static final Creator<Camera> CREATOR = new Creator<Camera>() {
        @Override
        public Camera createFromParcel(Parcel in) {
            return new Camera(in);
        }

        @Override
        public Camera[] newArray(int size) {
            return new Camera[size];
        }
    };

    private String id;
    private String uuid;
    private String name;
    private String model;
    private String state;
    private String mac;
    private String host;
    private String image;
    /**
     * The JSON as received. Setters other than the two settings change only the typed field, so
     * after them getJson can disagree with getName and the like.
     */
    private JSONObject json;
    /**
     * Starts empty, so a camera with no channel keys, or one made with the empty constructor, has
     * no channels rather than null.
     */
    private List<Channel> channels = new ArrayList<>();
    private boolean managed;
    private boolean provisioned;
    /**
     * Boxed so that null can mean the camera does not report the setting, apart from true and
     * false.
     */
    private Boolean enableSoundAlert;
    private Boolean enableStatusLed;

    public Camera() {
    }

    /**
     * One camera of /api/2.0/camera (or an update pushed for it), or a JSON this class gave out
     * through getJson(). A setting the camera lacks stays null.
     */
    public Camera(JSONObject json) throws JSONException {
        this.json = json;
        // "_id" is required: if it is missing, JSONException is thrown and no Camera is made.
        // Every other plain field falls back to null or false.
        id = json.getString("_id");
        uuid = json.optString("uuid", null);
        name = json.optString("name", null);
        model = json.optString("model", null);
        state = json.optString("state", null);
        mac = json.optString("mac", null);
        host = json.optString("host", null);
        image = json.optString("image", null);
        managed = json.optBoolean("managed", false);
        provisioned = json.optBoolean("provisioned", false);
        // has() checks only for presence; a present value that is neither a boolean nor a boolean
        // string makes getBoolean throw.
        enableSoundAlert = json.has(JSON_ENABLE_SOUND_ALERT) ? json.getBoolean(JSON_ENABLE_SOUND_ALERT) : null;
        enableStatusLed = json.has(JSON_ENABLE_STATUS_LED) ? json.getBoolean(JSON_ENABLE_STATUS_LED) : null;

        // "channels" comes before the older "videoProperties", as in CameraDB.createCamera
        if (json.has("channels")) {
            channels = Channel.parseArray(json.optJSONArray("channels"));
        } else if (json.has("videoProperties")) {
            channels = Channel.parseLegacyList(json.optJSONObject("videoProperties"));
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * value.
     */
    protected Camera(Parcel in) {
        id = in.readString();
        uuid = in.readString();
        name = in.readString();
        model = in.readString();
        state = in.readString();
        mac = in.readString();
        host = in.readString();
        image = in.readString();
        String jsonString = in.readString();
        try {
            // Text that fails to parse is logged and leaves json null, so isTalkbackAvailable then
            // answers false and the setters skip the JSON.
            json = jsonString != null ? new JSONObject(jsonString) : null;
        } catch (JSONException e) {
            Timber.e(e, "Could not read camera JSON from parcel.");
        }
        // Fills the list made by the field initializer, which already exists when this body runs.
        in.readTypedList(channels, Channel.CREATOR);
        managed = in.readInt() == 1;
        provisioned = in.readInt() == 1;
        // readValue gives back a written null as null, so an unreported setting stays unreported
        // after the round trip.
        enableSoundAlert = (Boolean) in.readValue(Boolean.class.getClassLoader());
        enableStatusLed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Null when the camera has no channel with that id.
     */
    public Channel getChannel(String channelId) {
        for (Channel channel : channels) {
            // The comparison starts from the argument, so channelId must not be null.
            if (channelId.equals(channel.getId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The enabled channel with the fewest pixels; null when none is enabled.
     */
    public Channel getLowestResolutionChannelThatIsEnabled() {
        Channel lowest = null;
        for (Channel channel : channels) {
            // Channels without an id are skipped. Size is width times height: 1920x1080 (2073600)
            // against 640x360 (230400) picks the 640x360 channel. Strict less-than keeps the
            // earlier channel on a tie.
            if (channel.isEnabled() && channel.getId() != null
                    && (lowest == null || channel.getWidth() * channel.getHeight() < lowest.getWidth() * lowest.getHeight())) {
                lowest = channel;
            }
        }
        return lowest;
    }

    public boolean isHighResolutionChannelActive() {
        return isChannelActive(Channel.HIGH_RESOLUTION);
    }

    public boolean isMediumResolutionChannelActive() {
        return isChannelActive(Channel.MEDIUM_RESOLUTION);
    }

    public boolean isLowResolutionChannelActive() {
        return isChannelActive(Channel.LOW_RESOLUTION);
    }

    /**
     * A missing channel counts as not active, the same as a disabled one.
     */
    private boolean isChannelActive(String channelId) {
        Channel channel = getChannel(channelId);
        return channel != null && channel.isEnabled();
    }

    public boolean isG3() {
        // A prefix match, so any model name starting with "UVC G3" counts, whatever follows.
        return model != null && model.startsWith("UVC G3");
    }

    /**
     * True when the server reports that the camera can play sound sent to it.
     */
    public boolean isTalkbackAvailable() {
        // Read straight from the JSON with no typed field; without a JSON the answer is false.
        return json != null && json.optBoolean("talkbackAvailable", false);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    public boolean isProvisioned() {
        return provisioned;
    }

    public void setProvisioned(boolean provisioned) {
        this.provisioned = provisioned;
    }

    public Boolean getEnableSoundAlert() {
        return enableSoundAlert;
    }

    /**
     * Also written into the JSON, so that saving the camera sends it.
     */
    public void setEnableSoundAlert(Boolean enableSoundAlert) {
        this.enableSoundAlert = enableSoundAlert;
        putIntoJson(JSON_ENABLE_SOUND_ALERT, enableSoundAlert);
    }

    public Boolean getEnableStatusLed() {
        return enableStatusLed;
    }

    /**
     * Also written into the JSON, so that saving the camera sends it.
     */
    public void setEnableStatusLed(Boolean enableStatusLed) {
        this.enableStatusLed = enableStatusLed;
        putIntoJson(JSON_ENABLE_STATUS_LED, enableStatusLed);
    }

    /**
     * A null value removes the key. Without a JSON (a camera being filled from the database
     * before its JSON is set) there is nothing to write to.
     */
    private void putIntoJson(String key, Boolean value) {
        if (json == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Timber.e(e, "Could not write %s into camera JSON.", key);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(uuid);
        out.writeString(name);
        out.writeString(model);
        out.writeString(state);
        out.writeString(mac);
        out.writeString(host);
        out.writeString(image);
        // The JSON travels as its text and is parsed again on the reading side.
        out.writeString(json != null ? json.toString() : null);
        out.writeTypedList(channels);
        out.writeInt(managed ? 1 : 0);
        out.writeInt(provisioned ? 1 : 0);
        // writeValue keeps null apart from false, to match readValue in the Parcel constructor.
        out.writeValue(enableSoundAlert);
        out.writeValue(enableStatusLed);
    }

    @Override
    public String toString() {
        // Leaves out the image, the JSON and the channels.
        return "Camera{" +
                "id='" + id + '\'' +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", model='" + model + '\'' +
                ", state='" + state + '\'' +
                ", mac='" + mac + '\'' +
                ", host='" + host + '\'' +
                ", managed=" + managed +
                ", provisioned=" + provisioned +
                ", enableSoundAlert=" + enableSoundAlert +
                ", enableStatusLed=" + enableStatusLed +
                '}';
    }
}
