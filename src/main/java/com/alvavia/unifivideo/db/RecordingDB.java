/*
 * Stores Recording objects in a SQLite table and reads them back. Static members define the schema
 * and the create, drop and clear statements, build filtered cursors, and map a cursor row to a
 * Recording. An instance wraps one open database for saving, deleting and looking up single rows
 * by id. Rows are written by save and read by createRecording, so the two must agree on column
 * names and on storing booleans as 1 or 0 and times as epoch milliseconds.
 */
package com.alvavia.unifivideo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.Recording;
import com.alvavia.unifivideo.entity.RecordingFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class RecordingDB {
	public static String LOG_TAG = RecordingDB.class.getSimpleName();
	private SQLiteDatabase database;

	public static final String TABLE = "recordings";
	public static final String ID = "_id";
	public static final String LOCKED = "locked";
	public static final String CAMERA_ID = "camera_id";
	public static final String CAMERA_UUID = "camera_uuid";
	/**
	 * Column holding the event type as its enum's string form, which createRecording turns back
	 * into the enum with valueOf.
	 */
	public static final String EVENT_TYPE_2 = "cause";
	public static final String IN_PROGRESS = "in_progress";
	public static final String NOTES = "notes";
	public static final String PLAY_LENGTH = "play_length";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String TYPE = "type";
	public static final String UUID = "uuid";

	/**
	 * The id column is the text primary key, so save replaces any row that has the same id.
	 */
	public static final String CREATE_SQL =
			"create table " + TABLE + " (" + ID + " text primary key not null" +
			", " + LOCKED + " integer" +
			", " + CAMERA_ID + " text" +
			", " + CAMERA_UUID + " text" +
			", " + EVENT_TYPE_2 + " text" +
			", " + IN_PROGRESS + " integer" +
			", " + NOTES + " text" +
			", " + PLAY_LENGTH + " integer" +
			", " + START_TIME + " integer" +
			", " + END_TIME + " integer" +
			", " + TYPE + " text" +
			", " + UUID + " text" +
			")";

	public static final String DROP_INDEX1_SQL = "DROP INDEX IF EXISTS " + TABLE + "_idx1";

	public static final String DROP_SQL = "DROP TABLE IF EXISTS " + TABLE;

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL(DROP_INDEX1_SQL);
		db.execSQL(DROP_SQL);
	}

	public static void removeAll(SQLiteDatabase db) {
		db.execSQL("DELETE from " + TABLE);
	}

	/**
	 * Builds a WHERE clause from the filter, binding each value as a ? argument except the lock
	 * flag, which is written in as 0 or 1; a null filter matches every row. The query returns
	 * distinct rows, newest start time first, and the caller must close the cursor. Example:
	 * motion only, locked and two cameras with useUuid true gives 1=1 AND cause in (?) AND
	 * locked=1 AND camera_uuid in (?,?), bound to the MOTION value and the two uuids.
	 */
	public static Cursor findCursor(SQLiteDatabase db, RecordingFilter filter, boolean useUuid) {
		StringBuilder where = new StringBuilder("1=1");
		List<String> whereArgs = new ArrayList<String>();

		if (filter != null) {
			if (filter.hasMotionFilter()) {
				where.append(" AND ").append(EVENT_TYPE_2).append(" in (");
				// Records whether a placeholder is already in the list, so the motion placeholder
				// gets a leading comma only after the full-time one.
				boolean andContAdded = false;
				if (filter.isFullTimeRecord()) {
					where.append("?");
					whereArgs.add(Recording.EVENT_TYPE.FULL_TIME.toString());
					andContAdded = true;
				}

				if (filter.isMotionRecord()) {
					where.append(andContAdded ? "," : "");
					where.append("?");
					whereArgs.add(Recording.EVENT_TYPE.MOTION.toString());
				}

				where.append(") ");
			}

			if (filter.hasLockFilter()) {
				where.append(" AND ").append(LOCKED).append(filter.isLocked() ? "=1" : "=0");
			}

			if (filter.hasDateFilters()) {
				// Either bound may be absent. The lower bound tests start_time and the upper bound
				// tests end_time, so only recordings lying wholly inside the range match.
				if (filter.getDateFrom() != null) {
					where.append(" AND ").append(START_TIME).append(">= ?");
					whereArgs.add(Long.toString(filter.getDateFrom().getMillis()));
					Timber.d("filter.getDateFrom(): " + filter.getDateFrom());
					Timber.d("filter.getDateFrom().getMillis(): " + filter.getDateFrom().getMillis());
				}

				if (filter.getDateTo() != null) {
					where.append(" AND ").append(END_TIME).append("<= ?");
					whereArgs.add(Long.toString(filter.getDateTo().getMillis()));
					Timber.d("filter.getDateTo(): " + filter.getDateTo());
					Timber.d("filter.getDateTo().getMillis(): " + filter.getDateTo().getMillis());
				}
			}

			if (filter.hasCameraFilter()) {
				// useUuid picks both the column compared and the camera field bound, so the two
				// always refer to the same kind of key.
				StringBuilder cameras = new StringBuilder(useUuid ? CAMERA_UUID : CAMERA_ID)
						.append(" in (");

				for (int i=0; i < filter.getCameras().size(); i++) {
					Camera camera = (Camera) filter.getCameras().get(i);
					cameras.append(i>0 ? "," : "");
					cameras.append("?");
					whereArgs.add(useUuid ? camera.getUuid() : camera.getId());
				}

				cameras.append(") ");

				where.append(" AND ").append(cameras.toString());
			}
		}

		String selection = where.length() > 0 ? where.toString() : null;
		String[] selectionArgs = null;
		if (whereArgs.size() > 0) {
			selectionArgs = new String[whereArgs.size()];
			whereArgs.toArray(selectionArgs);
		}

		Cursor cursor = db.query(true, TABLE, null, selection, selectionArgs,
							null, null, START_TIME + " DESC", null);

		return cursor;
	}

	public RecordingDB(SQLiteDatabase db) {
		this.database = db;
	}

	/**
	 * Inserts the recording or, when a row with the same id exists, replaces it, and returns the
	 * row id, or -1 if the insert fails. Start and end times must be non-null, because their
	 * getTime values are stored.
	 */
	public long save(Recording recording) {
		ContentValues values = new ContentValues();
		values.put(ID, recording.getId());
		values.put(LOCKED, recording.isLocked() ? 1 : 0);
		values.put(CAMERA_ID, recording.getCameraId());
		values.put(CAMERA_UUID, recording.getCameraUuid());
		values.put(EVENT_TYPE_2, recording.getEventType() == null ? null : recording.getEventType().toString());
		values.put(IN_PROGRESS, recording.isInProgress() ? 1 : 0);
		values.put(NOTES, recording.getNotes());
		values.put(START_TIME, recording.getStartTime().getTime());
		values.put(END_TIME, recording.getEndTime().getTime());
		values.put(TYPE, recording.getType());
		values.put(UUID, recording.getUuid());

		long result = database.insertWithOnConflict(TABLE, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
		return result;
	}

	public void remove(String id) {
		database.execSQL(
				"DELETE from " + TABLE + " WHERE " + ID + "=?",
				new String[] {id});
	}

	public Recording findRecording(String id) {
		Cursor cursor = null;
		try {
			String selection = ID + "=?";
			String[] whereArgs = new String[] {id};
			cursor = database.query(TABLE, null, selection, whereArgs,
					null, null, null, null);


			if ((cursor != null) && cursor.moveToFirst()) {
				return createRecording(cursor);
			}

			return null;
		} finally {
			// The finally block closes the cursor on the found and not-found paths, and also when
			// createRecording throws.
			UniFiDatabaseHelper.close(cursor);
		}
	}

	/**
	 * Maps the cursor's current row to a new Recording by column name, so the cursor must sit on a
	 * row that has all these columns. Integer 1 becomes true and any other value false. A stored
	 * event type string must match an EVENT_TYPE constant name, or valueOf throws.
	 */
	public static Recording createRecording(Cursor cursor) {
		Recording recording = new Recording();
		recording.setId(cursor.getString(cursor.getColumnIndex(ID)));
		recording.setLocked(cursor.getInt(cursor.getColumnIndex(LOCKED)) == 1);
		recording.setCameraId(cursor.getString(cursor.getColumnIndex(CAMERA_ID)));
		recording.setCameraUuid(cursor.getString(cursor.getColumnIndex(CAMERA_UUID)));
		String eventType = cursor.getString(cursor.getColumnIndex(EVENT_TYPE_2));
		recording.setEventType(eventType == null ? null : Recording.EVENT_TYPE.valueOf(eventType));
		recording.setInProgress(cursor.getInt(cursor.getColumnIndex(IN_PROGRESS)) == 1);
		recording.setNotes(cursor.getString(cursor.getColumnIndex(NOTES)));
		long startTime = cursor.getLong(cursor.getColumnIndex(START_TIME));
		recording.setStartTime(new Date(startTime));
		long endTime = cursor.getLong(cursor.getColumnIndex(END_TIME));
		recording.setEndTime(new Date(endTime));
		recording.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
		recording.setUuid(cursor.getString(cursor.getColumnIndex(UUID)));

		return recording;
	}
}
