/*
 * Handles the JSON reply to a camera update call: when its data array holds exactly one camera,
 * that camera is saved through CameraDB and announced on the UI bus as a CAMERA DataEvent. mUIBus
 * and mDbHelper must be injected before processResponse runs. Errors are logged rather than
 * thrown, and the database is closed in the finally block on every path.
 */
package com.alvavia.unifivideo.util.nvr;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.util.JsonResponseHandler;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Header;

import timber.log.Timber;

/**
 * The handler for parsing Json responses to camera update calls.
 */
public class UpdateCameraResponseHandler extends JsonResponseHandler {
    public final static String LOG_TAG = UpdateCameraResponseHandler.class.getSimpleName();

    @Inject
    UIBus mUIBus;

    @Inject
    UniFiDatabaseHelper mDbHelper;

    @Override
    public void processResponse(int statusCode, List<Header> headerList, JSONObject jsonObject) {
        // Declared outside the try so the finally block can close it, even when opening the
        // database fails and it stays null.
        SQLiteDatabase database = null;

        try {
            database = mDbHelper.getWritableDatabase();
            CameraDB cameraDB = new CameraDB(database);

            if (jsonObject.has("data")) {
                JSONArray cameraArray = jsonObject.getJSONArray("data");

                // Only a reply with exactly one element is applied. An empty array or one with
                // several cameras, say length 2, gives no save and no event.
                if (cameraArray.length() == 1) {
                    JSONObject cameraObject = cameraArray.getJSONObject(0);
                    Camera camera = new Camera(cameraObject);
                    // The save happens before the post, so the row is already written when
                    // subscribers receive the event.
                    cameraDB.save(camera);

                    Bundle extras = new Bundle();
                    extras.putParcelable("CAMERA", camera);
                    mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.CAMERA, extras));
                }
            }
        } catch (Exception e) {
            // Catches every exception, so a malformed reply drops the update and logs a warning.
            // statusCode and headerList are never examined.
            Timber.w(e, "Error parsing camera update response.");
        } finally {
            UniFiDatabaseHelper.close(database);
        }
    }
}
