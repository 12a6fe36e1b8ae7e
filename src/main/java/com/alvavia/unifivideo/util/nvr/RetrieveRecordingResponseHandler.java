/*
 * Saves a single recording from a JSON response and reports the outcome on the UI bus as a
 * RECORDING DataEvent. An empty data array posts a RECORDING_NOT_FOUND flag instead, and a
 * response without a data key posts nothing.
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

public class RetrieveRecordingResponseHandler extends JsonResponseHandler {

    public static final String LOG_TAG = RetrieveRecordingResponseHandler.class.getSimpleName();

    @Inject
    UIBus mUIBus;
    @Inject
    UniFiDatabaseHelper mDbHelper;

    @Override
    public void processResponse(int statusCode, List<Header> header, JSONObject response) {
        Timber.d("retrieve recordings response: " + response);

        if (response.has("data")) {
            SQLiteDatabase db = null;

            Recording recording = null;

            try {
                db = mDbHelper.getWritableDatabase();
                RecordingDB recordingDB = new RecordingDB(db);

                JSONArray jsonRecordings = response.getJSONArray("data");
                if (jsonRecordings.length() == 0) {
                    // no recording matched the request
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("RECORDING_NOT_FOUND", true);
                    mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.RECORDING, bundle));
                    // Returning inside try still runs the finally block, so the database is closed
                    // before the method exits.
                    return;
                } else if (jsonRecordings.length() == 1) {
                    JSONObject jsonRecording = jsonRecordings.getJSONObject(0);
                    recording = new Recording(jsonRecording);
                    recordingDB.save(recording);
                }
            } catch (Exception e) {
                // The event is still posted after a failure. recording is null if parsing failed,
                // but set if only the save failed.
                Timber.e(e, null);
            } finally {
                UniFiDatabaseHelper.close(db);
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable("RECORDING", recording);
            mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.RECORDING, bundle));
        }
    }
}
