/*
 * Maps Device objects to and from the devices SQLite table, keyed by id, with a unique index on
 * controller_uuid. Static helpers create or drop the schema and empty the table, and createDevice
 * rebuilds a Device from the current cursor row. Instance methods use the database passed to the
 * constructor to insert or replace, delete by id, and look devices up by id, by controller uuid,
 * or all at once. Each lookup closes its cursor in a finally block.
 */
package com.alvavia.unifivideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvavia.unifivideo.entity.Device;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DeviceDB {

    public final static String ID = "_id";
    public final static String NAME = "name";
    public final static String CONTROLLER_UUID = "controller_uuid";
    public final static String IS_ONLINE = "is_online";

    public static final String TABLE = "devices";
    /**
     * The id is the primary key; controller_uuid and is_online are both NOT NULL, so save fails
     * for a device without a controller uuid.
     */
    public final static String CREATE_SQL =
            "create table " + TABLE + " (" +
                    ID + " text primary key not null, " +
                    NAME + " text, " +
                    CONTROLLER_UUID + " text not null, " +
                    IS_ONLINE +" integer not null)";
    public final static String DROP_SQL = "DROP TABLE IF EXISTS " + TABLE;

    /**
     * With this unique index, a save using CONFLICT_REPLACE removes any existing device that has
     * the same controller uuid, even one with a different id.
     */
    public static final String CREATE_INDEX1_SQL = "CREATE UNIQUE INDEX devices_idx1 ON devices(controller_uuid)";
    public static final String DROP_INDEX1_SQL = "DROP INDEX IF EXISTS devices_idx1";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(DeviceDB.CREATE_SQL);
        db.execSQL(DeviceDB.CREATE_INDEX1_SQL);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL(DeviceDB.DROP_INDEX1_SQL);
        db.execSQL(DeviceDB.DROP_SQL);
    }

    public static void removeAll(SQLiteDatabase db) {
        db.execSQL("DELETE from " + DeviceDB.TABLE);
    }

    /**
     * Reads the row under the cursor; is_online stored as 1 maps to true and any other value to
     * false.
     */
    public static Device createDevice(Cursor cursor) {
        Device instance = new Device();
        instance.setId(cursor.getString(cursor.getColumnIndex(ID)));
        instance.setName(cursor.getString(cursor.getColumnIndex(NAME)));
        instance.setControllerUuid(cursor.getString(cursor.getColumnIndex(CONTROLLER_UUID)));
        instance.setOnline(cursor.getInt(cursor.getColumnIndex(IS_ONLINE)) == 1);
        return instance;
    }

    private SQLiteDatabase database;
    public DeviceDB(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Logs the device at verbose level, then returns the new row id, or -1 on error.
     */
    public long save(Device device) {
        Timber.v("Saving device: " + device.toString());

        ContentValues values = new ContentValues();
        values.put(DeviceDB.ID, device.getId());
        values.put(DeviceDB.NAME, device.getName());
        values.put(DeviceDB.CONTROLLER_UUID, device.getControllerUuid());
        // Stored as 1 or 0, which satisfies the NOT NULL constraint on the column.
        values.put(DeviceDB.IS_ONLINE, device.isOnline() ? 1 : 0);

        return database.insertWithOnConflict(DeviceDB.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String id) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE from " + DeviceDB.TABLE)
                .append(" WHERE " + ID + "=?");

        database.execSQL(sql.toString(), new String[] {id});
    }

    /**
     * Returns null when no row has the id; the cursor is closed even if createDevice throws.
     */
    public Device findDevice(String id) {
        StringBuilder sql = new StringBuilder();
        sql.append(DeviceDB.ID)
                .append("=?");

        String[] args = new String[] {id};
        Cursor cursor = null;
        Device Device = null;
        try {
            cursor = database.query(DeviceDB.TABLE, null, sql.toString(), args, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Device = DeviceDB.createDevice(cursor);
            }
        } finally {
            UniFiDatabaseHelper.close(cursor);
        }
        return Device;
    }

    /**
     * The unique index on controller_uuid allows at most one match.
     */
    public Device findDeviceByControllerUuid(String uuid) {
        StringBuilder sql = new StringBuilder();
        sql.append(DeviceDB.CONTROLLER_UUID)
                .append("=?");

        String[] args = new String[] {uuid};
        Cursor cursor = null;
        Device Device = null;
        try {
            cursor = database.query(DeviceDB.TABLE, null, sql.toString(), args, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Device = DeviceDB.createDevice(cursor);
            }
        } finally {
            UniFiDatabaseHelper.close(cursor);
        }
        return Device;
    }

    /**
     * Uses no filter and no ordering, so devices come back in SQLite's unspecified order; the list
     * is empty when the table has no rows.
     */
    public List<Device> findAll() {
        List<Device> list = new ArrayList<Device>();
        Cursor cursor = null;
        Device Device;

        try {
            cursor = database.query(DeviceDB.TABLE, null, null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Device = DeviceDB.createDevice(cursor);
                    list.add(Device);
                }
            }
        } finally {
            UniFiDatabaseHelper.close(cursor);
        }

        return list;
    }
}
