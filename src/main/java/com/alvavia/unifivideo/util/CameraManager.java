/*
 * Reads Camera records from the app's SQLite database through the injected UniFiDatabaseHelper.
 * Each call opens a readable database, wraps it in a CameraDB for the query, and closes it in a
 * finally block, so the handle is released even when the query throws. mDbHelper must be injected
 * before any method runs.
 */
package com.alvavia.unifivideo.util;

import android.database.sqlite.SQLiteDatabase;

import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Camera;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class CameraManager {

    public static String LOG_TAG = CameraManager.class.getSimpleName();

    @Inject UniFiDatabaseHelper mDbHelper;

    /**
     * Looks up by cameraId only.
     */
    public Camera getCamera(String cameraId) {
        return getCamera(cameraId, null);
    }

    /**
     * A non-null cameraId wins over uuid. When both are null, the database is still opened and closed,
     * and the result is null.
     */
    public Camera getCamera(String cameraId, String uuid) {
        // db starts as null so it has a value when the finally block passes it to close, even if
        // getReadableDatabase throws first.
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getReadableDatabase();
            CameraDB cameraDB = new CameraDB(db);
            if (cameraId != null) {
                return cameraDB.findCamera(cameraId);
            } else if (uuid != null) {
                return cameraDB.findCameraByUuid(uuid);
            }
        } finally {
            UniFiDatabaseHelper.close(db);
        }

        return null;
    }

    public List<Camera> getCameras() {
        List<Camera> cameras = new ArrayList<Camera>();
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getReadableDatabase();
            CameraDB cameraDB = new CameraDB(db);
            return cameraDB.find(true);
        } finally {
            UniFiDatabaseHelper.close(db);
        }
    }
}
