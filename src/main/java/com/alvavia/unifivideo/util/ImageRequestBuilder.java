/*
 * Builds Picasso image requests for live camera snapshots and recording thumbnails. Callers set
 * the endpoint, firmware version, cloud flag, camera and Picasso instance through setters, some of
 * which chain, and then call a build method. reset clears the camera, the cloud flag and Picasso,
 * but keeps the endpoint and firmware version. The cloud flag chooses between a "ubntunificloud:"
 * URL and one under mEndpoint, and the firmware version chooses whether a camera is addressed by
 * UUID or by id.
 */
package com.alvavia.unifivideo.util;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.entity.Recording;

public class ImageRequestBuilder {
    String mEndpoint;
    Camera mCamera;
    Picasso mPicasso;

    NVR.FIRMWARE_VERSION mFIRMWAREVersion;
    /**
     * Boxed so that null means unset, which is the state reset returns it to; both build methods
     * unbox it, so it must be set before each build.
     */
    Boolean mIsCloudSession = null;

    public ImageRequestBuilder() {
        // Don't need to do anything here
    }

    public void setEndpoint(String _endpoint){
        mEndpoint = _endpoint;
    }

    public NVR.FIRMWARE_VERSION getFIRMWAREVersion(){
        return mFIRMWAREVersion;
    }

    public void setFIRMWAREVersion(NVR.FIRMWARE_VERSION _firmwareVersion){
        mFIRMWAREVersion = _firmwareVersion;
    }

    public Boolean getIsCloudSession() {
        return mIsCloudSession;
    }

    public void setIsCloudSession(Boolean _isCloudSession){
        mIsCloudSession = _isCloudSession;
    }

    public ImageRequestBuilder setCamera(Camera _camera) {
        mCamera = _camera;
        return this;
    }

    public ImageRequestBuilder setPicasso(Picasso _picasso) {
        mPicasso = _picasso;
        return this;
    }

    /**
     * Clears the per-camera state so the builder can be reused; the endpoint and firmware version
     * survive and need not be set again.
     */
    public ImageRequestBuilder reset() {
        mCamera = null;
        mIsCloudSession = null;
        mPicasso = null;

        return this;
    }

    public RequestCreator buildSnapShot() {
        // force is true only when the state string equals "CONNECTED" exactly, giving
        // "width=320&height=240&noredirect=true&force=true"; any other state, including null,
        // gives force=false.
        boolean isConnected = "CONNECTED".equals(mCamera.getState());

        String queryString = "width=320&height=240&noredirect=true"
                + "&force=" + (isConnected ? "true" : "false");

        if(mIsCloudSession){  // FIXME: mIsCloudSession can still be null (if setIsCloudSession() never called)
            String callback = "ubntunificloud://api/2.0/snapshot/camera/" + mCamera.getId();
            return mPicasso.load(callback + "?" + queryString);
        }else{
            final String cameraId;
            final String baseUrl;
            // Any firmware value other than V3_1, including null, falls through to the camera id.
            if (mFIRMWAREVersion == NVR.FIRMWARE_VERSION.V3_1) {
                // v3.1 addresses cameras by UUID instead of id
                cameraId = mCamera.getUuid();
            } else {
                cameraId = mCamera.getId();
            }
            baseUrl = mEndpoint + "/api/2.0/snapshot/camera/" + cameraId;
            return mPicasso.load(baseUrl + "?" + queryString);
        }
    }

    public RequestCreator buildRecordingSnapShot(Recording recording) {
        String imagePath = getImagePath(recording);
        String queryString = getQueryString(recording);

        String url;
        if (mIsCloudSession) {
            url = "ubntunificloud:/" + imagePath + "?" + queryString;
        } else {
            url = mEndpoint + imagePath + "?" + queryString;
        }

        return mPicasso.load(url);
    }

    /**
     * Path is camera key, year, month, day, recording id; V3_1 takes the UUID from the recording,
     * other versions the id of mCamera, which must then be set. getYear counts from 1900 and
     * getMonth from zero, hence the offsets: getMonth() of 2 becomes "03".
     */
    private String getImagePath(Recording recording) {
        if(mFIRMWAREVersion == NVR.FIRMWARE_VERSION.V3_1){
            return "/api/2.0/snapshot/recording/"
                    + recording.getCameraUuid()
                    + "/" + getTwoDigitDatePart(recording.getStartTime().getYear() + 1900)
                    + "/" + getTwoDigitDatePart(recording.getStartTime().getMonth() + 1)
                    + "/" + getTwoDigitDatePart(recording.getStartTime().getDate())
                    + "/" + recording.getId();
        }else{
            return "/api/2.0/snapshot/recording/"
                    + mCamera.getId()
                    + "/" + getTwoDigitDatePart(recording.getStartTime().getYear() + 1900)
                    + "/" + getTwoDigitDatePart(recording.getStartTime().getMonth() + 1)
                    + "/" + getTwoDigitDatePart(recording.getStartTime().getDate())
                    + "/" + recording.getId();
        }

    }

    /**
     * Left-pads values below 10 with one zero, so 7 gives "07"; 12 and four-digit years are
     * returned unchanged.
     */
    private String getTwoDigitDatePart(int _datePart) {
        if (_datePart < 10) {
            return "0" + _datePart;
        }
        else {
            return "" + _datePart;
        }
    }

    /**
     * Unlike live snapshots, this asks only for a width, with no height or force flag.
     */
    private String getQueryString(Recording recording) {
        return "width=320"
                + "&noredirect=true";
    }

}
