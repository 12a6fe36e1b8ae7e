/*
 * Parses a two-period playlist JSON and checks the period count, segment order and media paths, a
 * segment duration, and the playlist's total duration.
 */
package com.alvavia.emsplayer.model;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PlaylistTest {

    // A recording's playlist.json: the player takes its duration from getDuration and fetches the
    // first period's segments by media path, in order.
    @Test
    public void parsesPeriodsSegmentsAndTotalDuration() throws Exception {
        // The second period's segmentOffset of 2 equals the number of segments in the periods
        // before it.
        Playlist playlist = new Playlist(new JSONObject(
                "{\"periods\": ["
                + "{\"start\": 1500000000000, \"end\": 1500000009500, \"segmentOffset\": 0, \"segments\": ["
                + "  {\"media\": \"seg/0.mp4\", \"duration\": 4000},"
                + "  {\"media\": \"seg/1.mp4\", \"duration\": 4000}]},"
                + "{\"start\": 1500000020000, \"end\": 1500000021500, \"segmentOffset\": 2, \"segments\": ["
                + "  {\"media\": \"seg/2.mp4\", \"duration\": 1500}]}]}"));

        assertEquals(2, playlist.getPeriods().size());
        List<Segment> first = playlist.getPeriods().get(0).getSegments();
        assertEquals("seg/0.mp4", first.get(0).getMedia());
        assertEquals("seg/1.mp4", first.get(1).getMedia());
        assertEquals(4000, first.get(1).getDuration());
        // 9500 is both the segment sum (4000 + 4000 + 1500) and the first period's end minus
        // start, while the two period spans add up to 11000, so the total is not the sum of the
        // period spans.
        assertEquals(9500, playlist.getDuration());
    }
}
