/*
 * Checks that entities built from server JSON keep their fields after a save and a read through
 * the app's tables. A writable database is opened through UniFiDatabaseHelper before each test and
 * closed after it. Each test saves through one of CameraDB, RecordingDB or DeviceDB and reads back
 * by a key or, for recordings, by a RecordingFilter cursor.
 */
package com.alvavia.unifivideo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.Device;
import com.alvavia.unifivideo.entity.Recording;
import com.alvavia.unifivideo.entity.RecordingFilter;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Entities from server JSON saved and read back through the app's tables.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRoundTripTest {

    /**
     * Opened by open() and closed by close() around each test.
     */
    private SQLiteDatabase db;

    @Before
    public void open() {
        db = new UniFiDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void close() {
        UniFiDatabaseHelper.close(db);
    }

    @Test
    public void cameraKeepsJsonChannelsAndUnsetSettings() throws Exception {
        Camera camera = new Camera(new JSONObject("{\"_id\":\"c1\",\"uuid\":\"u1\",\"name\":\"Door\","
                + "\"mac\":\"aa:bb\",\"managed\":true,\"enableStatusLed\":true,"
                + "\"channels\":[{\"id\":\"2\",\"width\":640,\"height\":360,\"enabled\":true}]}"));
        // Each CameraDB wrapper is new but all wrap the same db, so the row saved here is visible
        // to the lookups below.
        new CameraDB(db).save(camera);

        Camera read = new CameraDB(db).findCameraByUuid("u1");
        assertEquals("Door", read.getName());
        assertTrue(read.isManaged());
        assertTrue(read.getEnableStatusLed());
        // enableSoundAlert is missing from the JSON and reads back as null, not false, so an unset
        // setting stays distinct from an off one.
        assertNull(read.getEnableSoundAlert());
        assertTrue(read.isLowResolutionChannelActive());
        // Only one camera was saved, so find(true) must return exactly that one.
        assertEquals(1, new CameraDB(db).find(true).size());
    }

    @Test
    public void recordingsAreFoundByTheirEventType() throws Exception {
        // r1 uses the "cause"/"archived" keys and r2 uses "eventType"/"locked"; both shapes go
        // into the same table, and archived true reads back as locked.
        Recording recording = new Recording(new JSONObject("{\"_id\":\"r1\",\"cause\":\"motion\",\"archived\":true,"
                + "\"cameras\":[\"u1\"],\"startTime\":1000,\"endTime\":5000}"));
        new RecordingDB(db).save(recording);
        new RecordingDB(db).save(new Recording(new JSONObject("{\"_id\":\"r2\",\"eventType\":\"fullTimeRecording\","
                + "\"locked\":false,\"cameras\":[\"c1\"],\"startTime\":6000,\"endTime\":9000}")));

        Recording read = new RecordingDB(db).findRecording("r1");
        assertEquals(Recording.EVENT_TYPE.MOTION, read.getEventType());
        assertTrue(read.isLocked());
        assertEquals("u1", read.getCameraUuid());
        // The end time of 5000 ms comes back as a Date whose getTime() is 5000.
        assertEquals(5000L, read.getEndTime().getTime());
        // a cause the app does not know is kept as no event type
        new RecordingDB(db).save(new Recording(new JSONObject("{\"_id\":\"r3\",\"cause\":\"other\","
                + "\"cameras\":[\"u1\"],\"startTime\":7000,\"endTime\":8000}")));
        assertNull(new RecordingDB(db).findRecording("r3").getEventType());

        // Motion on and full time off, over r1 (motion), r2 (fullTimeRecording) and r3 (no event
        // type), gives a count of 1: only r1 matches, and r3 is left out as well.
        RecordingFilter motionOnly = new RecordingFilter(TimeZone.getTimeZone("UTC"));
        motionOnly.setMotionRecord(true);
        motionOnly.setFullTimeRecord(false);
        Cursor cursor = RecordingDB.findCursor(db, motionOnly, true);
        try {
            assertEquals(1, cursor.getCount());
        } finally {
            cursor.close();
        }
    }

    @Test
    public void deviceFromCloudListIsFoundByController() throws Exception {
        // The cloud list uses deviceId and isOnline, and the row is found again by its
        // controllerUuid.
        new DeviceDB(db).save(new Device(new JSONObject(
                "{\"deviceId\":\"d1\",\"name\":\"Home\",\"controllerUuid\":\"nvr-uuid\",\"isOnline\":true}")));

        Device read = new DeviceDB(db).findDeviceByControllerUuid("nvr-uuid");
        assertEquals("d1", read.getId());
        assertTrue(read.isOnline());
    }
}
