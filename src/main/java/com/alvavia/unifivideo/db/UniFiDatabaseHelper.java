/*
 * Opens the app's SQLite database file and creates the recording, camera and device tables in it.
 * When the version number rises, it drops all three tables and recreates them empty, so stored
 * data is not carried across upgrades. Static helpers delete the whole database file, close a
 * database or a cursor when it is non-null, and empty the recording and camera tables.
 */
package com.alvavia.unifivideo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

public class UniFiDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "unifiVideo.db";
	/**
	 * Raising this number makes the framework call onUpgrade, which wipes every table.
	 */
	private static final int DATABASE_VERSION = 6;

	public static String LOG_TAG = UniFiDatabaseHelper.class.getSimpleName();

	public static void deleteDatabase(Context context) {
		boolean deleted = context.deleteDatabase(DATABASE_NAME);
		Timber.d(DATABASE_NAME + " deleted: " + deleted);
	}

	public static void close(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

	public static void close(Cursor c) {
		if (c != null) {
			c.close();
		}
	}

	public static void clearOldUserData(Context context) {
		SQLiteDatabase db = null;
		try {
			UniFiDatabaseHelper databaseHelper = new UniFiDatabaseHelper(context);
			db = databaseHelper.getWritableDatabase();
			RecordingDB.removeAll(db);
			CameraDB.removeAll(db);
			// VACUUM rebuilds the file after the deletes so that the freed space is given back.
			db.execSQL("VACUUM");
		} finally {
			close(db);
		}
	}

	public UniFiDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Timber.i("UniFiDatabaseHelper.onCreate called.");

		RecordingDB.createTable(db);
		CameraDB.createTable(db);
		DeviceDB.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Timber.i("Upgrading from version " + oldVersion + " to " + newVersion +
				", which will destroy all old data");
		DeviceDB.dropTable(db);
		RecordingDB.dropTable(db);
		CameraDB.dropTable(db);
		onCreate(db);
	}
}
