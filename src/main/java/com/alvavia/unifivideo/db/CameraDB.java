/*
 * Maps Camera objects to and from the cameras SQLite table. Static helpers create or drop the
 * table along with a unique index on mac, and empty the table. They also return open cursors of
 * managed or unmanaged cameras and rebuild a Camera from the current cursor row. Instance methods
 * work on the database passed to the constructor: save inserts or replaces a row, remove deletes
 * by id or uuid, and the find methods query by id, uuid, mac or the managed flag, closing their
 * cursors in finally blocks. Flags are stored as integers, and the camera's raw JSON is kept as
 * text so that channels can be derived from it on each read.
 */
package com.alvavia.unifivideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class CameraDB {

    public static String LOG_TAG = CameraDB.class.getSimpleName();

    /**
     * These column names are shared by the schema, the ContentValues in save and the cursor reads
     * in createCamera, so renaming one changes all three.
     */
    public static final String ID = "_id";
    public static final String UUID = "uuid";
    public static final String NAME = "name";
    public static final String MODEL = "model";
    public static final String STATE = "state";
    public static final String MAC = "mac";
    public static final String HOST = "host";
    public static final String IMAGE = "image";
    public static final String JSON = "json";
    /**
     * MANAGED and PROVISIONED hold 1 or 0. SOUND_ALERT and STATUS_LED may also hold NULL, which
     * keeps an unset state distinct from false.
     */
    public static final String MANAGED = "managed";
    public static final String PROVISIONED = "provisioned";
    public static final String SOUND_ALERT = "soundAlert";
    public static final String STATUS_LED = "statusLed";

    public static final String TABLE = "cameras";
    /**
     * ID is the text primary key and UUID is required; every other column is nullable.
     */
    public static final String CREATE_SQL =
            "create table " + TABLE + " (" +
                    ID + " text primary key not null, " +
                    UUID + " text not null, " +
                    NAME + " text, " +
                    MODEL + " text, " +
                    STATE + " text, " +
                    MAC + " text, " +
                    HOST + " text, " +
                    IMAGE + " text, " +
                    JSON + " text, " +
                    MANAGED + " integer, " +
                    PROVISIONED + " integer, " +
                    SOUND_ALERT + " integer, " +
                    STATUS_LED + " integer" +
                    ");";
    public static final String DROP_SQL = "DROP TABLE IF EXISTS " + TABLE;

    /**
     * Because of this unique index, a save with CONFLICT_REPLACE whose mac matches an existing row
     * deletes that row even when the ids differ. SQLite treats NULLs as distinct in a unique
     * index, so many rows may lack a mac.
     */
    public static final String CREATE_INDEX1_SQL = "CREATE UNIQUE INDEX cameras_idx1 ON cameras(mac)";
    public static final String DROP_INDEX1_SQL = "DROP INDEX IF EXISTS cameras_idx1";

    /**
     * The table must exist before the index on it can be created.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CameraDB.CREATE_SQL);
        db.execSQL(CameraDB.CREATE_INDEX1_SQL);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL(CameraDB.DROP_INDEX1_SQL);
        db.execSQL(CameraDB.DROP_SQL);
    }

    /**
     * Deletes every row but keeps the table and its index.
     */
    public static void removeAll(SQLiteDatabase db) {
        db.execSQL("DELETE from cameras");
    }

    /**
     * Builds a single condition, managed=? bound to "1". The returned cursor is distinct, ordered
     * by name and then id, and stays open for the caller to close.
     */
    public static Cursor findManagedCursor(SQLiteDatabase db) {
        List<String> whereArgs = new ArrayList<String>();
        List<String> whereClause = new ArrayList<String>();

        whereClause.add(CameraDB.MANAGED + "=?");
        whereArgs.add(Integer.toString(1));

        String selection = TextUtils.join(" AND ", whereClause);
        String[] whereArgsArr = new String[whereArgs.size()];
        whereArgs.toArray(whereArgsArr);

        return db.query(true, CameraDB.TABLE, null, selection, whereArgsArr, null, null, NAME+","+ID, null);
    }

    /**
     * Identical to findManagedCursor except that it binds "0", which selects rows with managed
     * stored as 0; a NULL managed value matches neither query.
     */
    public static Cursor findUnmanagedCursor(SQLiteDatabase db) {
        List<String> whereArgs = new ArrayList<String>();
        List<String> whereClause = new ArrayList<String>();
        whereClause.add(CameraDB.MANAGED + "=?");

        whereArgs.add(Integer.toString(0));

        String selection = TextUtils.join(" AND ", whereClause);
        String[] whereArgsArr = new String[whereArgs.size()];
        whereArgs.toArray(whereArgsArr);

        return db.query(true, CameraDB.TABLE, null, selection, whereArgsArr, null, null, NAME+","+ID, null);
    }

    /**
     * Reads the row the cursor currently points at. getColumnIndex requires every column read here
     * to be in the cursor, which the queries in this class provide by selecting all columns.
     */
    public static Camera createCamera(Cursor cursor) {
        Camera instance = new Camera();
        instance.setId(cursor.getString(cursor.getColumnIndex(ID)));
        instance.setUuid(cursor.getString(cursor.getColumnIndex(UUID)));
        instance.setName(cursor.getString(cursor.getColumnIndex(NAME)));
        instance.setModel(cursor.getString(cursor.getColumnIndex(MODEL)));
        instance.setState(cursor.getString(cursor.getColumnIndex(STATE)));
        instance.setMac(cursor.getString(cursor.getColumnIndex(MAC)));
        instance.setHost(cursor.getString(cursor.getColumnIndex(HOST)));
        instance.setImage(cursor.getString(cursor.getColumnIndex(IMAGE)));

        String temp2 = cursor.getString(cursor.getColumnIndex(JSON));
        JSONObject tempJSON = null;

        // A "channels" array takes precedence, and the legacy "videoProperties" object is parsed
        // only when that array is absent. Any exception here is logged, and the camera is still
        // returned with its remaining columns.
        try {
            tempJSON = (temp2 != null)
                    ? new JSONObject(temp2)
                    : null;
            instance.setJson(tempJSON);

            if (instance.getJson().has("channels")) {
                List<Channel> channels = Channel.parseArray(instance.getJson().optJSONArray("channels"));
                instance.setChannels(channels);

            } else if (instance.getJson().has("videoProperties")) {
                List<Channel> videoProperties = Channel.parseLegacyList(instance.getJson().optJSONObject("videoProperties"));
                instance.setChannels(videoProperties);
            }
        } catch (Exception ex) {
            Timber.e(ex, null);
        }

        // Any stored value other than 1 reads as false.
        instance.setManaged(cursor.getInt(cursor.getColumnIndex(MANAGED)) == 1);
        instance.setProvisioned(cursor.getInt(cursor.getColumnIndex(PROVISIONED)) == 1);
        // A NULL column yields a null Boolean rather than false, matching the three-state values
        // that save writes.
        instance.setEnableSoundAlert(cursor.isNull(cursor.getColumnIndex(SOUND_ALERT)) ? null : cursor.getInt(cursor.getColumnIndex(SOUND_ALERT)) == 1);
        instance.setEnableStatusLed(cursor.isNull(cursor.getColumnIndex(STATUS_LED)) ? null : cursor.getInt(cursor.getColumnIndex(STATUS_LED)) == 1);

        return instance;
    }

    private SQLiteDatabase database;

    /**
     * Instance methods use this database; the static helpers take one as a parameter instead.
     */
    public CameraDB(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Returns the new row id, or -1 on error. Every column is written from the Camera's current
     * values, so a replaced row is overwritten as a whole rather than merged.
     */
    public long save(Camera instance) {
        ContentValues values = new ContentValues();
        values.put(ID, instance.getId());
        values.put(UUID, instance.getUuid());
        values.put(NAME, instance.getName());
        values.put(MODEL, instance.getModel());
        values.put(STATE, instance.getState());
        values.put(MAC, instance.getMac());
        values.put(HOST, instance.getHost());
        values.put(IMAGE, instance.getImage());
        values.put(JSON, (instance.getJson() != null) ? instance.getJson().toString() : null);
        values.put(MANAGED, instance.isManaged() ? 1 : 0);
        values.put(PROVISIONED, instance.isProvisioned() ? 1 : 0);
        // A null flag is stored as SQL NULL, and true or false as 1 or 0.
        values.put(SOUND_ALERT, (instance.getEnableSoundAlert() == null) ? null : instance.getEnableSoundAlert() ? 1 : 0);
        values.put(STATUS_LED, (instance.getEnableStatusLed() == null) ? null : instance.getEnableStatusLed() ? 1 : 0);

        return database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The id is bound as an argument rather than concatenated into the SQL text.
     */
    public void remove(String id) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE from " + TABLE)
                .append(" WHERE " + ID + "=?");

        database.execSQL(sql.toString(), new String[] {id});
    }

    /**
     * The schema does not make uuid unique, so this deletes every row that has the given uuid.
     */
    public void removeByUuid(String uuid) {
        String sql = "DELETE from " + CameraDB.TABLE +
                " WHERE uuid" + "=?";

        database.execSQL(sql, new String[] {uuid});
    }

    /**
     * Returns null when no row matches; the cursor is closed in finally even if createCamera
     * throws.
     */
    public Camera findCamera(String id) {
        StringBuilder sql = new StringBuilder();
        sql.append(ID)
                .append("=?");

        String[] args = new String[] {id};
        Cursor cursor = null;
        Camera camera = null;
        try {
            cursor = database.query(TABLE, null, sql.toString(), args, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                camera = CameraDB.createCamera(cursor);
            }
        } finally {
            UniFiDatabaseHelper.close(cursor);
        }
        return camera;
    }

    /**
     * Because uuid is not unique, only the first matching row is returned, and which row that is
     * depends on SQLite's unspecified order.
     */
    public Camera findCameraByUuid(String uuid) {
        StringBuilder sql = new StringBuilder();
        sql.append(UUID)
                .append("=?");

        String[] args = new String[] {uuid};
        Cursor cursor = null;
        Camera camera = null;
        try {
            cursor = database.query(TABLE, null, sql.toString(), args, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                camera = CameraDB.createCamera(cursor);
            }
        } finally {
            UniFiDatabaseHelper.close(cursor);
        }
        return camera;
    }

    /**
     * The unique index on mac allows at most one matching row.
     */
    public Camera findCameraByMacAddress(String mac) {
        StringBuilder sql = new StringBuilder();
        sql.append(MAC)
                .append("=?");

        String[] args = new String[] {mac};
        Cursor cursor = null;
        Camera camera = null;
        try {
            cursor = database.query(TABLE, null, sql.toString(), args, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                camera = CameraDB.createCamera(cursor);
            }
        } finally {
            UniFiDatabaseHelper.close(cursor);
        }
        return camera;
    }

    /**
     * Copies every matching row into a list ordered by name only and closes the cursor before
     * returning. The list is empty when nothing matches.
     */
    public List<Camera> find(boolean managed) {
        StringBuilder sql = new StringBuilder();
        sql.append(MANAGED)
                .append("=?");

        String[] args = new String[] {(managed) ? Integer.toString(1) : Integer.toString(0)};
        Cursor cursor = null;
        Camera camera = null;
        List<Camera> list = new ArrayList<Camera>();
        try {
            cursor = database.query(true, TABLE, null, sql.toString(), args, null, null, NAME, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    camera = CameraDB.createCamera(cursor);
                    list.add(camera);
                }
            }
        } finally {
            UniFiDatabaseHelper.close(cursor);
        }
        return list;
    }
}
