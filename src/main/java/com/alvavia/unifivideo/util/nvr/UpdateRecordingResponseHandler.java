/*
 * Handles the JSON reply to a recording update call: the first element of its data array is saved
 * through RecordingDB and posted on the UI bus as a RECORDING DataEvent tagged with the UPDATE
 * action. mUIBus and mDbHelper must be injected before processResponse runs. Any exception is
 * logged rather than thrown, and the database is closed in the finally block on every path.
 */
package com.alvavia.unifivideo.util.nvr;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.alvavia.unifivideo.db.RecordingDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Recording;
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
 * The handler for parsing Json responses to recording update calls.
 */
public class UpdateRecordingResponseHandler extends JsonResponseHandler {
    public final static String LOG_TAG = UpdateRecordingResponseHandler.class.getSimpleName();

    @Inject
    UIBus mUIBus;

    @Inject
    UniFiDatabaseHelper mDbHelper;

    @Override
    public void processResponse(int statusCode, List<Header> headerList, JSONObject jsonObject) {
        // Kept outside the try so the finally block can close it; it stays null if opening fails.
        SQLiteDatabase database = null;

        try {
            database = mDbHelper.getWritableDatabase();
            RecordingDB recordingDB = new RecordingDB(database);

            if (jsonObject.has("data")) {
                JSONArray recordingArray = jsonObject.getJSONArray("data");

                // Unlike the camera handler, any non-empty array is accepted, and only index 0 is
                // used. For a length of 3, the first recording is saved and the other two are
                // ignored.
                if (recordingArray.length() > 0) {
                    JSONObject recordingObject = recordingArray.getJSONObject(0);
                    Recording recording = new Recording(recordingObject);
                    recordingDB.save(recording);

                    Bundle extras = new Bundle();
                    extras.putParcelable("RECORDING", recording);
                    // Tags the event as an UPDATE so subscribers to RECORDING events can tell it
                    // from other ACTION_TYPE values.
                    extras.putSerializable("EXTRA_ACTION", DataEvent.ACTION_TYPE.UPDATE);
                    mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.RECORDING, extras));
                }
            }
        } catch (Exception e) {
            // Logs at error level with a null message, so only the exception is recorded, and the
            // update is dropped.
            Timber.e(e, null);
        } finally {
            UniFiDatabaseHelper.close(database);
        }
    }
}
