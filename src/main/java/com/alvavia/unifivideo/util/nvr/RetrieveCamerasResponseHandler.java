/*
 * Stores cameras from a JSON response's data array in the local database and announces the change
 * on the UI bus. The data type set through setDataType picks the mode. CAMERAS replaces the whole
 * table with every entry. Any other value, including null, saves one camera only when the array
 * holds exactly one entry. All writes run in one transaction, and the DataEvent is posted only
 * after the database is closed.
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

public class RetrieveCamerasResponseHandler extends JsonResponseHandler {
    @Inject
    UIBus mUIBus;
    @Inject
    UniFiDatabaseHelper mDbHelper;

    @Override
    public void processResponse(int statusCode, List<Header> header, JSONObject response) {
        DataEvent dataEvent = null;
        SQLiteDatabase db = null;

        try {
            db = mDbHelper.getWritableDatabase();
            CameraDB cameraDB = new CameraDB(db);
            db.beginTransaction();

            JSONArray jsonCameras = response.getJSONArray("data");
            if (mDataType == DataEvent.DATA_TYPE.CAMERAS) {
                // Clearing the table inside the same transaction means a failure while saving a
                // later entry rolls back the delete too, leaving the old cameras in place.
                CameraDB.removeAll(db);
                for (int index = 0; index < jsonCameras.length(); index++) {
                    JSONObject jsonCamera = jsonCameras.getJSONObject(index);
                    Camera camera = new Camera(jsonCamera);
                    cameraDB.save(camera);
                }
                dataEvent = new DataEvent(mDataType, null);
            } else if (jsonCameras.length() == 1) {
                    JSONObject jsonCamera = jsonCameras.getJSONObject(0);
                    Camera camera = new Camera(jsonCamera);
                    cameraDB.save(camera);

                    Bundle data = new Bundle();
                    data.putString("CAMERA_ID", camera.getId());

                    dataEvent = new DataEvent(mDataType, data);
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

        if (dataEvent != null) {
            mUIBus.post(dataEvent);
        }

    }

    public UIBus getUIBus() {
        return mUIBus;
    }

    public void setUIBus(UIBus uIBus) {
        mUIBus = uIBus;
    }

    public UniFiDatabaseHelper getDbHelper() {
        return mDbHelper;
    }

    public void setDbHelper(UniFiDatabaseHelper dbHelpder) {
        this.mDbHelper = dbHelpder;
    }

    public DataEvent.DATA_TYPE getDataType() {
        return mDataType;
    }

    /**
     * Must be set before processResponse runs, since it chooses between the replace-all and
     * single-camera paths.
     */
    public void setDataType(DataEvent.DATA_TYPE dataType) {
        mDataType = dataType;
    }

    private DataEvent.DATA_TYPE mDataType;
}
