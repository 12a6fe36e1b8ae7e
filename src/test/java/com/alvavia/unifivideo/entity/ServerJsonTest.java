/*
 * Builds NVR, Recording and Camera objects from JSON literals, with no database involved.
 * server(version) returns the same recorder object with only firmwareVersion changed, so just the
 * version mapping varies between the two NVRs. The tests also run NVR through toJSON and
 * generateNVRFromJSON, and a camera through getJson and back, to check that fields survive the
 * stored form.
 */
package com.alvavia.unifivideo.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Entities built from the recorder's JSON, for both controller formats (3.1 and the others).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJsonTest {

    /**
     * Only firmwareVersion is a parameter; the id, uuid, name, host and Europe/Berlin time zone
     * stay fixed.
     */
    private static JSONObject server(String version) throws Exception {
        return new JSONObject("{\"_id\":\"n1\",\"uuid\":\"nvr-uuid\",\"name\":\"Home\",\"host\":\"10.0.0.2\","
                + "\"firmwareVersion\":\"" + version + "\",\"systemSettings\":{\"timeZone\":\"Europe/Berlin\"}}");
    }

    @Test
    public void nvrFromServerPicksApiByVersionAndSurvivesTheSessionStore() throws Exception {
        // "3.1.4" maps to V3_1 and "3.2.0" to V3_2, so the third number does not change the result
        // in these two cases.
        NVR v31 = NVR.generateNVRFromHost(server("3.1.4"), "https://nvr.local:7443", "admin", "pw");
        NVR v32 = NVR.generateNVRFromHost(server("3.2.0"), "https://nvr.local:7443", "admin", "pw");
        assertEquals(NVR.FIRMWARE_VERSION.V3_1, v31.getFirmwareVersion());
        assertEquals(NVR.FIRMWARE_VERSION.V3_2, v32.getFirmwareVersion());
        // ViewCameraFragment reads "below 3.2" as compareTo(V3_2) == -1
        assertEquals(-1, v31.getFirmwareVersion().compareTo(NVR.FIRMWARE_VERSION.V3_2));

        NVR stored = NVR.generateNVRFromJSON(v31.toJSON().toString());
        assertEquals("n1", stored.getId());
        assertEquals("nvr-uuid", stored.getUuid());
        assertEquals("Europe/Berlin", stored.getTimeZone().getID());
        assertEquals(NVR.FIRMWARE_VERSION.V3_1, stored.getFirmwareVersion());
        assertEquals("nvr.local", stored.getNvrHostName());
    }

    @Test
    public void nothingStoredGivesAnEmptyNvr() {
        // A null stored string still gives an NVR: its id is null, but its time zone and firmware
        // version have defaults, so readers need no null checks on those two.
        NVR nvr = NVR.generateNVRFromJSON(null);
        assertNotNull(nvr);
        assertNull(nvr.getId());
        assertNotNull(nvr.getTimeZone());
        assertNotNull(nvr.getFirmwareVersion());
    }

    @Test
    public void recordingsOfBothControllerFormats() throws Exception {
        // The 3.1 shape uses cause/archived and its cameras entry holds a uuid; the older shape
        // uses eventType/locked and holds a camera id.
        Recording v31 = new Recording(new JSONObject("{\"_id\":\"r1\",\"cause\":\"fullTime\",\"archived\":true,"
                + "\"cameras\":[\"cam-uuid\"],\"startTime\":1000,\"endTime\":61000}"));
        Recording older = new Recording(new JSONObject("{\"_id\":\"r2\",\"eventType\":\"motionRecording\",\"locked\":true,"
                + "\"cameras\":[\"cam-id\"],\"startTime\":2000,\"endTime\":3000}"));

        assertEquals(Recording.EVENT_TYPE.FULL_TIME, v31.getEventType());
        assertTrue(v31.isLocked());
        assertEquals("cam-uuid", v31.getCameraUuid());
        // In the 3.1 shape the camera string fills only the uuid; the older shape below fills only
        // the id.
        assertNull(v31.getCameraId());
        assertEquals(61000L, v31.getEndTime().getTime());

        assertEquals(Recording.EVENT_TYPE.MOTION, older.getEventType());
        assertTrue(older.isLocked());
        assertEquals("cam-id", older.getCameraId());
        assertNull(older.getCameraUuid());
    }

    @Test
    public void cameraChannelsFromBothFormats() throws Exception {
        // Three channels, of which channel "1" is disabled.
        Camera current = new Camera(new JSONObject("{\"_id\":\"c1\",\"channels\":["
                + "{\"id\":\"0\",\"width\":1920,\"height\":1080,\"enabled\":true},"
                + "{\"id\":\"1\",\"width\":1280,\"height\":720,\"enabled\":false},"
                + "{\"id\":\"2\",\"width\":640,\"height\":360,\"enabled\":true}]}"));
        // The legacy shape nests video1 and video2 under videoProperties.video and has no other
        // entry.
        Camera legacy = new Camera(new JSONObject("{\"_id\":\"c2\",\"videoProperties\":{\"video\":{"
                + "\"video1\":{\"width\":1280,\"height\":720,\"enabled\":true},"
                + "\"video2\":{\"width\":640,\"height\":360,\"enabled\":true}}}}"));

        assertEquals(1920, current.getChannel("0").getWidth());
        assertFalse(current.isMediumResolutionChannelActive());
        // Channel "1" is off, so medium is inactive and the lowest enabled channel of "0" and "2"
        // is "2".
        assertEquals("2", current.getLowestResolutionChannelThatIsEnabled().getId());

        assertTrue(legacy.isHighResolutionChannelActive());
        assertTrue(legacy.isMediumResolutionChannelActive());
        // With only two legacy entries, the low channel is inactive and the lowest enabled id is
        // "1".
        assertFalse(legacy.isLowResolutionChannelActive());
        assertEquals("1", legacy.getLowestResolutionChannelThatIsEnabled().getId());
    }

    @Test
    public void statusLedAndSoundAlertReachTheJsonThatSaveCameraSends() throws Exception {
        Camera camera = new Camera(new JSONObject("{\"_id\":\"c1\",\"model\":\"UVC Micro\","
                + "\"enableStatusLed\":true,\"enableSoundAlert\":false}"));

        // Both setters flip the values parsed from the JSON.
        camera.setEnableStatusLed(false);
        camera.setEnableSoundAlert(true);

        // The setters write through to getJson(), which is what the save call sends, and a camera
        // rebuilt from that JSON string reads the new values.
        assertFalse(camera.getJson().getBoolean("enableStatusLed"));
        assertTrue(camera.getJson().getBoolean("enableSoundAlert"));
        // the multi-camera view stores getJson() and builds the camera from it again
        Camera reread = new Camera(new JSONObject(camera.getJson().toString()));
        assertFalse(reread.getEnableStatusLed());
        assertTrue(reread.getEnableSoundAlert());
    }
}
