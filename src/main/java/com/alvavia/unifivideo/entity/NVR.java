package com.alvavia.unifivideo.entity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A recorder (NVR) the app can sign in to: one from a saved Android account, one found on the
 * local network, one listed by the cloud device service, or the one signed in to. Built only
 * through the static factories.
 */
public class NVR implements Parcelable {

    /**
     * Controller API generation. V3_1 is the 3.1 line (cameras by uuid, "archived", "fullTime");
     * V3_2 stands for every other version. V3_1 must stay declared right before V3_2:
     * compareTo(V3_2) == -1 is read as "below 3.2".
     */
    public enum FIRMWARE_VERSION {
        V3_1,
        V3_2
    }

    // keys of toJSON / generateNVRFromJSON (the session's stored NVR)
    private static final String JSON_ID = "id";
    private static final String JSON_UUID = "uuid";
    private static final String JSON_NAME = "name";
    private static final String JSON_VERSION = "version";
    private static final String JSON_IP_ADDRESS = "ipAddress";
    private static final String JSON_DEVICE_ID = "deviceId";
    private static final String JSON_URL = "url";
    private static final String JSON_USERNAME = "username";
    private static final String JSON_TIME_ZONE = "timeZone";
    private static final String JSON_LAST_SEEN = "lastSeen";
    private static final String JSON_ONLINE = "online";

    public static final Creator<NVR> CREATOR = new Creator<NVR>() {
        @Override
        public NVR createFromParcel(Parcel in) {
            return new NVR(in);
        }

        @Override
        public NVR[] newArray(int size) {
            return new NVR[size];
        }
    };

    private String id;
    private String uuid;
    private String name;
    private String version;
    private String ipAddress;
    private String deviceId;
    private String url;
    private String username;
    private String password;
    private TimeZone timeZone;
    private long lastSeen;
    private boolean online;
    // set only for NVRs read from a saved account
    private Account account;

    private NVR() {
    }

    protected NVR(Parcel in) {
        id = in.readString();
        uuid = in.readString();
        name = in.readString();
        version = in.readString();
        ipAddress = in.readString();
        deviceId = in.readString();
        url = in.readString();
        username = in.readString();
        password = in.readString();
        String timeZoneId = in.readString();
        timeZone = timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : null;
        lastSeen = in.readLong();
        online = in.readInt() == 1;
        account = in.readParcelable(Account.class.getClassLoader());
    }

    public static NVR generateEmptyNVR() {
        return new NVR();
    }

    /**
     * Reads what SessionUtils stored on the account: user data, password and the account itself.
     */
    public static NVR generateNVRFromAccountManager(AccountManager accountManager, Account account) {
        NVR nvr = new NVR();
        nvr.account = account;
        nvr.username = accountManager.getUserData(account, AuthenticationConstants.USERNAME);
        nvr.url = accountManager.getUserData(account, AuthenticationConstants.NVR_URL);
        nvr.name = accountManager.getUserData(account, AuthenticationConstants.NVR_NAME);
        nvr.id = accountManager.getUserData(account, AuthenticationConstants.NVR_ID);
        nvr.uuid = accountManager.getUserData(account, AuthenticationConstants.NVR_UUID);
        nvr.ipAddress = accountManager.getUserData(account, AuthenticationConstants.IP_ADDRESS);
        nvr.password = accountManager.getPassword(account);
        return nvr;
    }

    /**
     * One item of the cloud device list.
     */
    public static NVR generateNVRFromCloudJSON(JSONObject json) throws JSONException {
        NVR nvr = new NVR();
        nvr.uuid = json.getString("controllerUuid");
        nvr.name = json.getString("name");
        nvr.deviceId = json.getString("deviceId");
        nvr.online = json.getBoolean("isOnline");
        return nvr;
    }

    /**
     * The first item of /api/2.0/server, plus the address and credentials used to sign in.
     */
    public static NVR generateNVRFromHost(JSONObject server, String url, String username, String password) throws JSONException {
        NVR nvr = new NVR();
        nvr.id = server.getString("_id");
        nvr.uuid = server.optString("uuid", null);
        nvr.name = server.optString("name", null);
        nvr.version = server.getString("firmwareVersion");
        nvr.ipAddress = server.optString("host", null);
        JSONObject systemSettings = server.optJSONObject("systemSettings");
        if (systemSettings != null && systemSettings.has("timeZone")) {
            nvr.timeZone = TimeZone.getTimeZone(systemSettings.getString("timeZone"));
        }
        nvr.url = url;
        nvr.username = username;
        nvr.password = password;
        return nvr;
    }

    /**
     * Reads what toJSON wrote. Nothing stored (null) or unreadable text gives an empty NVR.
     */
    public static NVR generateNVRFromJSON(String jsonString) {
        NVR nvr = new NVR();
        if (jsonString == null) {
            return nvr;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            nvr.id = json.optString(JSON_ID, null);
            nvr.uuid = json.optString(JSON_UUID, null);
            nvr.name = json.optString(JSON_NAME, null);
            nvr.version = json.optString(JSON_VERSION, null);
            nvr.ipAddress = json.optString(JSON_IP_ADDRESS, null);
            nvr.deviceId = json.optString(JSON_DEVICE_ID, null);
            nvr.url = json.optString(JSON_URL, null);
            nvr.username = json.optString(JSON_USERNAME, null);
            String timeZoneId = json.optString(JSON_TIME_ZONE, null);
            nvr.timeZone = timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : null;
            nvr.lastSeen = json.optLong(JSON_LAST_SEEN, 0);
            nvr.online = json.optBoolean(JSON_ONLINE, false);
        } catch (JSONException e) {
            Timber.w(e, "Could not read stored NVR.");
            return new NVR();
        }
        return nvr;
    }

    /**
     * The password is left out; it stays in the account. Null values are left out too.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_ID, id);
        json.put(JSON_UUID, uuid);
        json.put(JSON_NAME, name);
        json.put(JSON_VERSION, version);
        json.put(JSON_IP_ADDRESS, ipAddress);
        json.put(JSON_DEVICE_ID, deviceId);
        json.put(JSON_URL, url);
        json.put(JSON_USERNAME, username);
        json.put(JSON_TIME_ZONE, timeZone != null ? timeZone.getID() : null);
        json.put(JSON_LAST_SEEN, lastSeen);
        json.put(JSON_ONLINE, online);
        return json;
    }

    /**
     * Taken from the version string: "3.1.x" is V3_1, anything else (also no version yet) V3_2.
     */
    public FIRMWARE_VERSION getFirmwareVersion() {
        if (version != null) {
            String[] parts = version.trim().split("\\.");
            if (parts.length >= 2 && "3".equals(parts[0]) && "1".equals(parts[1])) {
                return FIRMWARE_VERSION.V3_1;
            }
        }
        return FIRMWARE_VERSION.V3_2;
    }

    /**
     * Linking to a cloud account goes through the data channels, which 3.1 controllers lack.
     */
    public boolean isCloudSupported() {
        return getFirmwareVersion() != FIRMWARE_VERSION.V3_1;
    }

    /**
     * The multi-camera view plays through the EMS player, which 3.1 controllers do not serve.
     */
    public boolean showMultiCamera() {
        return getFirmwareVersion() != FIRMWARE_VERSION.V3_1;
    }

    /**
     * Only NVRs read from a saved account are bookmarked.
     */
    public boolean isBookmarked() {
        return account != null;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * The saved account's name, else one account per NVR: its uuid, or its address when the uuid
     * is unknown.
     */
    public String getAccountName() {
        if (account != null) {
            return account.name;
        }
        return uuid != null ? uuid : url;
    }

    /**
     * The host part of the address used to sign in; null without one.
     */
    public String getNvrHostName() {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getHost();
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public TimeZone getTimeZone() {
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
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
        out.writeString(version);
        out.writeString(ipAddress);
        out.writeString(deviceId);
        out.writeString(url);
        out.writeString(username);
        out.writeString(password);
        out.writeString(timeZone != null ? timeZone.getID() : null);
        out.writeLong(lastSeen);
        out.writeInt(online ? 1 : 0);
        out.writeParcelable(account, flags);
    }

    @Override
    public String toString() {
        return "NVR{" +
                "id='" + id + '\'' +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", timeZone=" + (timeZone != null ? timeZone.getID() : null) +
                ", online=" + online +
                ", bookmarked=" + isBookmarked() +
                '}';
    }
}
