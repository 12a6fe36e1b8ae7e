/*
 * Sends each NVR update message to a handler based on its data type. Camera and recording payloads
 * are parsed into entities, saved to the local database and posted on the UI bus. Server payloads
 * update the NVR held by the session in place, then post an NVR_UPDATE event. Instances are built
 * by the injection adapter, which calls the no-arg constructor and then sets the three injected
 * fields.
 */
package com.alvavia.unifivideo.util.nvr;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.RecordingDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.entity.Recording;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.Session;

import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Header;

import timber.log.Timber;

/**
 * This is the handler that processes NVR update messages.
 * These carry camera, recording and server updates as JSON.
 */
public class NvrUpdateResponseHandler extends JsonResponseHandler {
    @Inject
    UniFiDatabaseHelper mDbHelper;

    @Inject
    UIBus mUIBus;

    @Inject
    Session mSession;

    public static final String LOG_TAG = NvrUpdateResponseHandler.class.getSimpleName();

    /**
     * A top-level "dataType" wins over the payload's "t"; for example {"data":{"t":"recording"}}
     * goes to processRecordingUpdate. Messages without "data" or with an unknown type are ignored.
     */
    @Override
    public void processResponse(int statusCode, List<Header> headers, JSONObject json) {
        try {
            String dataType = json.optString("dataType", null);
            JSONObject data;
            if(json.has("data")) {
                // Throws if "data" is not an object; the outer catch logs this, as it does an
                // exception from processNVRUpdate, such as a null NVR in the session.
                data = json.getJSONObject("data");
                if(dataType == null) {
                    dataType = data.optString("t", null);
                }

                if (dataType != null) {
                    if ("camera".equals(dataType)) {
                        processCameraUpdate(data);
                    } else if ("recording".equals(dataType)) {
                        processRecordingUpdate(data);
                    } else if("server".equals(dataType)) {
                        processNVRUpdate(data);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e, null);
        }
    }

    /**
     * The event is posted only after the save succeeds; parse or save failures are logged, and the
     * database is closed in finally either way.
     */
    protected void processCameraUpdate(JSONObject data) {
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            CameraDB cameraDB = new CameraDB(db);
            Camera camera = new Camera(data);
            cameraDB.save(camera);

            Bundle extras = new Bundle();
            extras.putParcelable("CAMERA", camera);
            mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.CAMERA, extras));
        } catch(Exception e) {
            Timber.e(e, "Could not process camera update.");
        } finally {
            UniFiDatabaseHelper.close(db);
        }
    }

    /**
     * Works like processCameraUpdate, but for recordings, and puts the entity under the
     * "RECORDING" key.
     */
    protected void processRecordingUpdate(JSONObject data) {
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            RecordingDB recordingDB = new RecordingDB(db);
            Recording recording = new Recording(data);
            recordingDB.save(recording);

            Bundle extras = new Bundle();
            extras.putParcelable("RECORDING", recording);
            mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.RECORDING, extras));
        } catch(Exception e) {
            Timber.e(e, "Could not process recording update.");
        } finally {
            UniFiDatabaseHelper.close(db);
        }
    }

    /**
     * Missing identity fields become empty strings, and the time zone changes only when
     * "systemSettings" is present.
     */
    private void processNVRUpdate(JSONObject data) {
        NVR nvr = mSession.getNvr();

        nvr.setId(data.optString("_id", ""));
        nvr.setUuid(data.optString("uuid", ""));
        nvr.setName(data.optString("name", ""));
        nvr.setVersion(data.optString("firmwareVersion", ""));
        nvr.setIpAddress(data.optString("host", ""));

        JSONObject settings = data.optJSONObject("systemSettings");
        if(settings != null) {
            // A missing or unknown zone id makes TimeZone.getTimeZone return GMT.
            nvr.setTimeZone(TimeZone.getTimeZone(settings.optString("timeZone")));
        }

        try {
            // The updated NVR is written back to the session; a JSONException is only logged, and
            // the update event is still posted after it.
            mSession.setNvr(nvr);
        } catch (JSONException e) {
            Timber.e("Couldt update NVR data");
        }
        // The event has no extras, so listeners must read the new values from the session.
        mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.NVR_UPDATE));
    }
}
