/*
 * Handles the server's reply to a recording delete. It removes that recording from the local
 * database, then posts a DELETE data event with the recording id on the UI bus so views can
 * update. The injected fields come from the application's object graph when the handler is
 * constructed.
 */
package com.alvavia.unifivideo.util.nvr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.alvavia.unifivideo.db.RecordingDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.client.Header;

import timber.log.Timber;

public class DeleteRecordingResponseHandler extends JsonResponseHandler {
    public static final String LOG_TAG = DeleteRecordingResponseHandler.class.getSimpleName();

    @Inject
    UniFiDatabaseHelper mDbHelper;

    @Inject
    Session mSession;

    @Inject
    UIBus mUIBus;

    private String mRecordingId;

    /**
     * The application context must implement ObjectGraphProvider, or the cast throws; injection
     * fills mDbHelper, mSession and mUIBus.
     */
    public DeleteRecordingResponseHandler(Context context, String recordingId) {
        mRecordingId = recordingId;
        ((ObjectGraphProvider) context.getApplicationContext()).getObjectGraph().inject(this);
    }

    /**
     * Ignores the status code and headers; json must be non-null because the log line calls
     * toString on it.
     */
    @Override
    public void processResponse(int statusCode, List<Header> headers, JSONObject json) {
        Timber.d("delete recording response: " + json.toString());

        // remove the recording from the local DB
        SQLiteDatabase db = null;
        // The database is closed in finally even if remove throws, but the exception still escapes
        // and the event is not posted.
        try {
            db = mDbHelper.getWritableDatabase();
            RecordingDB recordingDB = new RecordingDB(db);
            recordingDB.remove(mRecordingId);
        } finally {
            UniFiDatabaseHelper.close(db);
        }

        Bundle data = new Bundle();
        data.putString("RECORDING_ID", mRecordingId);
        data.putSerializable("EXTRA_ACTION", DataEvent.ACTION_TYPE.DELETE);
        mUIBus.post(new DataEvent(DataEvent.DATA_TYPE.RECORDING, data));
    }
}
