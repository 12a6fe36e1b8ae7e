/*
 * Turns an incoming deep-link Uri into a connection kind (local NVR or SSO device), a resource
 * kind (recording or camera) with its id, and optional url, email and name query values. parseUri
 * picks a parser by the Uri's scheme. Each parser returns null when the resource segment is not
 * one it knows, and the unifivideo parser also rejects an unknown host. Instances come only from
 * these parsers, though every field also has a setter.
 */
package com.alvavia.unifivideo.entity;

import android.net.Uri;

import java.util.List;

import timber.log.Timber;

public class UrlScheme {


    /**
     * RECORDINGS is 0, which is also the default int value, so an instance whose type was never
     * set reads as RECORDINGS.
     */
    public static final int CAMERAS = 1;
    public static final int RECORDINGS = 0;

    public @interface UrlSchemeType {
    }

    private int mType;

    String mCameraId;
    String mRecordingId;

    String mDeviceId;

    String mNvrUuid;

    String mEmailAddress;

    String mName;

    String mUrl;

    private int mConnectionType;

    /**
     * LOCAL is 0, so an unset mConnectionType reads as LOCAL.
     */
    public static final int LOCAL = 0;
    public static final int SSO = 1;

    public @interface ConnectionType {
    }

    public static UrlScheme parseUri(Uri uri) {

        if (uri != null) {
            // The scheme match is case-sensitive; any other scheme returns null without logging.
            if ("unifivideo".equals(uri.getScheme())) {

                return processUnifiVideoScheme(uri);

            } else if ("https".equals(uri.getScheme())) {

                return processHttpsScheme(uri);
            }
        } else {
            Timber.e("Could not parse UrlScheme because uri was null.");
        }

        return null;
    }

    /**
     * The host picks the connection kind and the path segments are read as [id, type, item]; for
     * example, host local with segments abc, cameras, 42 gives LOCAL, nvrUuid abc, CAMERAS and
     * cameraId 42.
     */
    private static UrlScheme processUnifiVideoScheme(Uri uri) {
        List<String> paths = uri.getPathSegments();

        // Missing segments become null instead of throwing; a missing id is not rejected here, so
        // the result can carry a null nvrUuid or deviceId.
        String nvrUuidOrDeviceId = paths.size() > 0 ? paths.get(0) : null;
        String resType = paths.size() > 1 ? paths.get(1) : null;
        String resItem = paths.size() > 2 ? paths.get(2) : null;

        UrlScheme scheme = new UrlScheme();

        if ("sso".equalsIgnoreCase(uri.getHost())) {
            scheme.mConnectionType = SSO;
            scheme.mDeviceId = nvrUuidOrDeviceId;
        } else if ("local".equalsIgnoreCase(uri.getHost())) {
            scheme.mConnectionType = LOCAL;
            scheme.mNvrUuid = nvrUuidOrDeviceId;
        } else {
            Timber.d("failure 1");
            return null;
        }

        // A null resType fails both equalsIgnoreCase checks and ends in the null return; resItem
        // may still be null when the type matched.
        if ("recordings".equalsIgnoreCase(resType)) {
            scheme.mType = RECORDINGS;
            scheme.mRecordingId = resItem;
        } else if ("cameras".equalsIgnoreCase(resType)) {
            scheme.mType = CAMERAS;
            scheme.mCameraId = resItem;
        } else {
            Timber.d("failure 2");
            return null;
        }

        // Query names other than url, email and name are ignored, and for a repeated name
        // getQueryParameter returns its first value.
        for (String p : uri.getQueryParameterNames()) {
            switch (p) {
                case "url":
                    scheme.mUrl = uri.getQueryParameter("url");
                    break;
                case "email":
                    scheme.mEmailAddress = uri.getQueryParameter("email");
                    break;
                case "name":
                    scheme.mName = uri.getQueryParameter("name");
                    break;
            }
        }

        return scheme;
    }

    /**
     * The host is not checked and segment 0 is skipped, so segments x, abc, recordings, 7 give an
     * SSO scheme with deviceId abc and recordingId 7.
     */
    private static UrlScheme processHttpsScheme(Uri uri) {
        List<String> paths = uri.getPathSegments();

        String id = paths.size() > 1 ? paths.get(1) : null;
        String resType = paths.size() > 2 ? paths.get(2) : null;
        String resItem = paths.size() > 3 ? paths.get(3) : null;

        // Unlike the unifivideo parser, a missing id is rejected here.
        if (id == null) {
            Timber.d("failure 1");
            return null;
        }

        UrlScheme scheme = new UrlScheme();
        scheme.mConnectionType = SSO;
        scheme.mDeviceId = id;

        if ("recordings".equalsIgnoreCase(resType)) {
            scheme.mType = RECORDINGS;
            scheme.mRecordingId = resItem;
        } else if ("cameras".equalsIgnoreCase(resType)) {
            scheme.mType = CAMERAS;
            scheme.mCameraId = resItem;
        } else {
            Timber.d("failure 2");
            return null;
        }

        for (String p : uri.getQueryParameterNames()) {
            switch (p) {
                case "url":
                    scheme.mUrl = uri.getQueryParameter("url");
                    break;
                case "email":
                    scheme.mEmailAddress = uri.getQueryParameter("email");
                    break;
                case "name":
                    scheme.mName = uri.getQueryParameter("name");
                    break;
            }
        }

        return scheme;
    }

    private UrlScheme() {
    }

    public int getType() {
        return mType;
    }

    public void setType(@UrlSchemeType int type) {
        mType = type;
    }

    public String getNvrUuid() {
        return mNvrUuid;
    }

    public void setNvrUuid(String nvrUuid) {
        this.mNvrUuid = nvrUuid;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public void setCameraId(String cameraId) {
        this.mCameraId = cameraId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.mEmailAddress = emailAddress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    public void setConnectionType(int connectionType) {
        mConnectionType = connectionType;
    }

    public String getRecordingId() {
        return mRecordingId;
    }

    public void setRecordingId(String recordingId) {
        mRecordingId = recordingId;
    }

    @Override
    public String toString() {
        return "UrlScheme{" +
               "mType=" + mType +
               ", mConnectionType=" + mConnectionType +
               ", mNvrUuid='" + mNvrUuid + '\'' +
               ", mDeviceId='" + mDeviceId + '\'' +
               ", mCameraId='" + mCameraId + '\'' +
               ", mRecordingId='" + mRecordingId + '\'' +
               ", mUrl='" + mUrl + '\'' +
               ", mEmailAddress='" + mEmailAddress + '\'' +
               ", mName='" + mName + '\'' +
               '}';
    }
}
