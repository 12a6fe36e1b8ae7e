/*
 * Carries the details needed to set up a camera over Wi-Fi: the camera's own access point and
 * login, and the network it should join with its security, key and mode. It also holds static
 * addressing and DNS values and identifying details such as firmware, MAC address, model and a
 * Wi-Fi network id. It is a holder of getters and setters that Android components can pass to each
 * other as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in
 * exactly the same order and with the same types, since the parcel carries no field names.
 */
package com.alvavia.unifivideo.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.text.TextUtils;

import timber.log.Timber;

public class CameraSetupInfo implements Parcelable {
    public static final String LOG_TAG = CameraSetupInfo.class.getSimpleName();

    /**
     * Camera API versions stored in mCameraApiVersion; CameraApiVersion limits setCameraApiVersion
     * to these two ints at lint time.
     */
    public static final int CAMERA_API_0_1 = 0;
    public static final int CAMERA_API_1_0 = 1;

    /**
     * Security kinds of the network the camera is set up to join; the value is parcelled with
     * writeSerializable.
     */
    public enum NETWORK_SECURITY {
        NONE,
        WPA
    }

    @IntDef({
            CAMERA_API_0_1,
            CAMERA_API_1_0

    })

    public @interface CameraApiVersion {
    }

    /**
     * Rebuilds instances from a parcel through the Parcel constructor, as the Parcelable contract
     * requires.
     */
    public static final Parcelable.Creator<CameraSetupInfo> CREATOR = new Parcelable.Creator<CameraSetupInfo>() {
        public CameraSetupInfo createFromParcel(Parcel in) {
            return new CameraSetupInfo(in);
        }

        public CameraSetupInfo[] newArray(int size) {
            return new CameraSetupInfo[size];
        }
    };

    private String mCameraSSID;
    /**
     * Holds CAMERA_API_0_1 or CAMERA_API_1_0; the int default 0 equals CAMERA_API_0_1.
     */
    private int mCameraApiVersion;
    private String mCameraHostName;
    private String mCameraUserName;
    private String mCameraPassword;
    private String mCameraName;

    /**
     * Settings for the network the camera will be set up on; only the capabilities getter
     * substitutes a value for an empty one.
     */
    private String mProvisionedNetworkSSID;
    private String mProvisionedNetworkCapabilities;
    private NETWORK_SECURITY mProvisionedNetworkSecurity;
    private String mProvisionedNetworkKey;
    private String mProvisionedNetworkMode;

    /**
     * Static addressing values, exposed through getters and setters without the Provisioned
     * prefix, such as getStaticIP.
     */
    private String mProvisionedStaticIP;
    private String mProvisionedSubnetIP;
    private String mProvisionedGatewayIP;
    private String mProvisionedPrimaryDNS;
    private String mProvisionedSecondaryDNS;

    private String mFirmwareVersion;
    private String mMacAddress;
    private String mModel;

    private int mWifiNetworkId;

    /**
     * Starts with default camera login credentials and no network security; all other strings stay
     * null, and the API version and Wi-Fi id stay 0.
     */
    public CameraSetupInfo() {
        mCameraUserName = "ubnt";
        mCameraPassword = "ubnt";
        mProvisionedNetworkSecurity = NETWORK_SECURITY.NONE;
    }

    public CameraSetupInfo(Parcel in) {
        mCameraSSID = in.readString();

        // Only 0 and 1 are matched; any other int leaves the field at its default 0, that is
        // CAMERA_API_0_1, while the int is still consumed so later reads stay aligned.
        switch (in.readInt()) {
            case CAMERA_API_0_1: {
                mCameraApiVersion = CAMERA_API_0_1;
                break;
            }
            case CAMERA_API_1_0: {
                mCameraApiVersion = CAMERA_API_1_0;
                break;
            }
        }
        Timber.d("mCameraApiVersion from Parcel: %d", mCameraApiVersion);
        mCameraHostName = in.readString();
        mCameraUserName = in.readString();
        mCameraPassword = in.readString();
        mCameraName = in.readString();

        mProvisionedNetworkSSID = in.readString();
        mProvisionedNetworkCapabilities = in.readString();
        // Must match the writeSerializable call in writeToParcel; a null written there is read
        // back as null.
        mProvisionedNetworkSecurity = (NETWORK_SECURITY) in.readSerializable();
        mProvisionedNetworkKey = in.readString();
        mProvisionedNetworkMode = in.readString();

        mProvisionedStaticIP = in.readString();
        mProvisionedSubnetIP = in.readString();
        mProvisionedGatewayIP = in.readString();
        mProvisionedPrimaryDNS = in.readString();
        mProvisionedSecondaryDNS = in.readString();

        mFirmwareVersion = in.readString();
        mMacAddress = in.readString();
        mModel = in.readString();

        mWifiNetworkId = in.readInt();
    }

    public String getCameraSSID() {
        return mCameraSSID;
    }

    public void setCameraSSID(String cameraSSID) {
        mCameraSSID = cameraSSID;
    }

    public int getCameraApiVersion() {
        return mCameraApiVersion;
    }

    /**
     * The annotation is a lint check only; any int is stored as given.
     */
    public void setCameraApiVersion(@CameraApiVersion int cameraApiVersion) {
        mCameraApiVersion = cameraApiVersion;
    }

    public String getCameraHostName() {
        return mCameraHostName;
    }

    public void setCameraHostName(String cameraHostName) {
        mCameraHostName = cameraHostName;
    }

    public String getCameraUserName() {
        return mCameraUserName;
    }

    public void setCameraUserName(String cameraUserName) {
        mCameraUserName = cameraUserName;
    }

    public String getCameraPassword() {
        return mCameraPassword;
    }

    public void setCameraPassword(String cameraPassword) {
        mCameraPassword = cameraPassword;
    }

    public String getCameraName() {
        return mCameraName;
    }

    public void setCameraName(String cameraName) {
        mCameraName = cameraName;
    }

    public String getProvisionedNetworkSSID() {
        return mProvisionedNetworkSSID;
    }

    public void setProvisionedNetworkSSID(String provisionedNetworkSSID) {
        mProvisionedNetworkSSID = provisionedNetworkSSID;
    }

    public String getProvisionedNetworkCapabilities() {
        // Returns an empty string instead of null, so callers get "" when the value is null or
        // empty.
        if (TextUtils.isEmpty(mProvisionedNetworkCapabilities)) {
            return "";
        }
        return mProvisionedNetworkCapabilities;
    }

    public void setProvisionedNetworkCapabilities(String provisionedNetworkCapabilities) {
        mProvisionedNetworkCapabilities = provisionedNetworkCapabilities;
    }

    public NETWORK_SECURITY getProvisionedNetworkSecurity() {
        return mProvisionedNetworkSecurity;
    }

    public void setProvisionedNetworkSecurity(NETWORK_SECURITY provisionedNetworkSecurity) {
        mProvisionedNetworkSecurity = provisionedNetworkSecurity;
    }

    public String getProvisionedNetworkKey() {
        return mProvisionedNetworkKey;
    }

    public void setProvisionedNetworkKey(String provisionedNetworkKey) {
        mProvisionedNetworkKey = provisionedNetworkKey;
    }

    public String getProvisionedNetworkMode() {
        return mProvisionedNetworkMode;
    }

    public void setProvisionedNetworkMode(String provisionedNetworkMode) {
        mProvisionedNetworkMode = provisionedNetworkMode;
    }

    public String getStaticIP() {
        return mProvisionedStaticIP;
    }

    public void setStaticIP(String provisionedStaticIP) {
        mProvisionedStaticIP = provisionedStaticIP;
    }

    public String getSubnetIP() {
        return mProvisionedSubnetIP;
    }

    public void setSubnetIP(String provisionedSubnetIP) {
        mProvisionedSubnetIP = provisionedSubnetIP;
    }

    public String getGatewayIP() {
        return mProvisionedGatewayIP;
    }

    public void setGatewayIP(String provisionedGatewayIP) {
        mProvisionedGatewayIP = provisionedGatewayIP;
    }

    public String getPrimaryDNS() {
        return mProvisionedPrimaryDNS;
    }

    public void setPrimaryDNS(String provisionedPrimaryDNS) {
        mProvisionedPrimaryDNS = provisionedPrimaryDNS;
    }

    public String getSecondaryDNS() {
        return mProvisionedSecondaryDNS;
    }

    public void setSecondaryDNS(String provisionedSecondaryDNS) {
        mProvisionedSecondaryDNS = provisionedSecondaryDNS;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String version) {
        mFirmwareVersion = version;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        // A null address clears the field, because calling replace on null would throw.
        if (macAddress == null) {
            mMacAddress = null;
            return;
        }

        // Colons are removed, so "AA:BB:CC:DD:EE:FF" is stored as "AABBCCDDEEFF"; other separators
        // such as dashes are kept.
        mMacAddress = macAddress.replace(":", "");
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public int getWifiNetworkId() {
        return mWifiNetworkId;
    }

    public void setWifiNetworkId(int wifiNetworkId) {
        mWifiNetworkId = wifiNetworkId;
    }

    /**
     * Lists every field, including the credentials and network key; strings are quoted, while the
     * security enum and Wi-Fi id are not.
     */
    @Override
    public String toString() {
        return "CameraSetupInfo{" +
                "mCameraSSID='" + mCameraSSID + '\'' +
                ", mCameraApiVersion='" + mCameraApiVersion + "'" +
                ", mCameraHostName='" + mCameraHostName + "'" +
                ", mCameraUserName='" + mCameraUserName + '\'' +
                ", mCameraPassword='" + mCameraPassword + '\'' +
                ", mCameraName='" + mCameraName + "'" +
                ", mProvisionedNetworkSSID='" + mProvisionedNetworkSSID + '\'' +
                ", mProvisionedNetworkCapabilities='" + mProvisionedNetworkCapabilities + '\'' +
                ", mProvisionedNetworkSecurity=" + mProvisionedNetworkSecurity +
                ", mProvisionedNetworkKey='" + mProvisionedNetworkKey + '\'' +
                ", mProvisionedNetworkMode='" + mProvisionedNetworkMode + "'" +
                ", mProvisionedStaticIP='" + mProvisionedStaticIP + "'" +
                ", mProvisionedSubnetIP='" + mProvisionedSubnetIP + "'" +
                ", mProvisionedGatewayIP='" + mProvisionedGatewayIP + "'" +
                ", mProvisionedPrimaryDNS='" + mProvisionedPrimaryDNS + "'" +
                ", mProvisionedSecondaryDNS='" + mProvisionedSecondaryDNS + "'" +
                ", mFirmwareVersion='" + mFirmwareVersion + "'" +
                ", mMacAddress='" + mMacAddress + "'" +
                ", mModel='" + mModel + "'" +
                ", mWifiNetworkId=" + mWifiNetworkId +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(mCameraSSID);
        // Written as a raw int; the reader maps only 0 and 1 back.
        out.writeInt(mCameraApiVersion);
        out.writeString(mCameraHostName);
        out.writeString(mCameraUserName);
        out.writeString(mCameraPassword);
        out.writeString(mCameraName);

        out.writeString(mProvisionedNetworkSSID);
        out.writeString(mProvisionedNetworkCapabilities);
        // The enum goes through Java serialization, unlike the other fields, which are written as
        // strings or ints.
        out.writeSerializable(mProvisionedNetworkSecurity);
        out.writeString(mProvisionedNetworkKey);
        out.writeString(mProvisionedNetworkMode);

        out.writeString(mProvisionedStaticIP);
        out.writeString(mProvisionedSubnetIP);
        out.writeString(mProvisionedGatewayIP);
        out.writeString(mProvisionedPrimaryDNS);
        out.writeString(mProvisionedSecondaryDNS);

        out.writeString(mFirmwareVersion);
        out.writeString(mMacAddress);
        out.writeString(mModel);

        out.writeInt(mWifiNetworkId);
    }
}
