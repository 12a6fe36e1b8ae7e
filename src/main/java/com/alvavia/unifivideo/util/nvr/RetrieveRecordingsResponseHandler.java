/*
 * Saves every recording in a JSON response's data array in one transaction, then always posts a
 * RECORDINGS DataEvent carrying the paging counts from the meta object. Existing rows are not
 * removed first. The event goes out even if there was no data key or the save failed.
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

public class RetrieveRecordingsResponseHandler extends JsonResponseHandler {

    public static final String LOG_TAG = RetrieveRecordingsResponseHandler.class.getSimpleName();

    @Inject
    UIBus mUIBus;
    @Inject
    UniFiDatabaseHelper mDbHelper;

    @Override
    public void processResponse(int mStatusCode, List<Header> mHeader, JSONObject mResponse) {

        if (mResponse.has("data")) {
            SQLiteDatabase db = null;
            try {
                db = mDbHelper.getWritableDatabase();
                RecordingDB recordingDB = new RecordingDB(db);
                // Beginning the transaction before the loop makes the batch all or nothing. An
                // exception on any entry skips setTransactionSuccessful, and endTransaction rolls
                // back the earlier saves.
                db.beginTransaction();

                JSONArray jsonRecordings = mResponse.getJSONArray("data");
                for (int index = 0; index < jsonRecordings.length(); index++) {
                    JSONObject jsonRecording = jsonRecordings.getJSONObject(index);
                    Recording recording = new Recording(jsonRecording);
                    recordingDB.save(recording);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Timber.e(e, null);
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                UniFiDatabaseHelper.close(db);
            }
        }

        Bundle bundle = new Bundle();
        try {
            if (mResponse.has("meta")) {
                JSONObject json = mResponse.getJSONObject("meta");
                // Absent counts default to 0. For meta {"filteredCount": 5} the bundle gets
                // FILTERED_COUNT 5 and TOTAL_COUNT 0, while a response with no meta key leaves the
                // bundle empty.
                int filteredCount = json.optInt("filteredCount", 0);
                int totalCount = json.optInt("totalCount", 0);

                bundle.putInt("FILTERED_COUNT", filteredCount);
                bundle.putInt("TOTAL_COUNT", totalCount);
            }
        } catch (Exception e) {
            Timber.e(e, null);
        }

        mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.RECORDINGS, bundle));
    }
}
