/*
 * Runs MP4Parser and MP4Utils on the MP4 test files: a plain file, two fragments of one stream
 * parsed from disk and from memory, the two fragments joined into one file, and a truncated file.
 * A feed call returns 0 on success; getTracks then maps a track id (1 video, 2 audio) to a Track
 * whose frames carry timestamps in the track clock and the byte range of each sample in the
 * source. Each parser is released at the end of its test.
 */
package com.alvavia.mp4parser;

import android.app.Application;

import com.alvavia.emsplayer.frames.FrameMP4;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MP4Parser and MP4Utils over the native parser (stubs/native/mp4parser_jni.c). Test files made
 * once with ffmpeg from lavfi testsrc + sine: 64x48 H.264 at 10 fps (timescale 10240) and mono
 * AAC at 8 kHz; plain.mp4 is 1 s with the moov after the mdat, fragment1/2.mp4 are seconds 1-2
 * and 2-3 of one fragmented stream, each with the same moov.
 * Runs under Robolectric although it needs no Android: a native library loads into one class
 * loader only, and the app's tests reach MP4Parser from Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MP4ParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * feedFile takes a path, so the classpath resource is turned into an absolute file path; a
     * missing resource fails here because getResource returns null.
     */
    private static String path(String name) throws Exception {
        return new File(MP4ParserTest.class.getResource("/mp4/" + name).toURI()).getAbsolutePath();
    }

    /**
     * Reads a frame's sample bytes straight from the file at its offset and length, so payloads in
     * two files can be compared.
     */
    private static byte[] data(String file, Frame f) throws Exception {
        byte[] b = new byte[f.getDataLength()];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(f.getDataOffset());
            in.readFully(b);
        }
        return b;
    }

    @Test
    public void plainMp4GivesTracksFramesAndCodecData() throws Exception {
        String file = path("plain.mp4");
        MP4Parser parser = new MP4Parser();
        assertEquals(0, parser.feedFile(file));
        Map<Integer, Track> tracks = parser.getTracks(true);

        Track video = tracks.get(1);
        assertEquals(Track.TRACK_TYPE_H264, video.getType());
        assertEquals(10, video.getFrames().length);
        assertEquals(1, video.getCodecData()[0]); // AVCDecoderConfigurationRecord version
        Frame first = video.getFrames()[0];
        assertEquals(10240, first.getClockRate());
        assertEquals(0, first.getDts());
        // At 10 fps with a 10240 clock one frame lasts 1024 ticks, so a CTS of 2048 is the DTS of
        // 0 plus two frame durations.
        assertEquals(2048, first.getCts());
        assertEquals(48, first.getDataOffset());
        assertEquals(1377, first.getDataLength());
        assertEquals(1, first.getFlags());
        assertEquals(1024, video.getFrames()[1].getDts());
        assertEquals(156, video.getFrames()[1].getDataLength());
        assertEquals(0, video.getFrames()[1].getFlags());
        assertEquals(file, first.getSourceFilePath());
        // the player's reader finds length-prefixed NAL units filling the frame and makes them Annex B
        ByteBuffer annexB = ByteBuffer.allocate(first.getDataLength());
        // Swapping each 4-byte length prefix for a 4-byte start code keeps the size, so the copy
        // returns the full 1377 bytes and begins with 00 00 00 01.
        assertEquals(1377, new FrameMP4(first).copyDataTo(annexB, 0));
        assertEquals(1, annexB.getInt(0));

        Track audio = tracks.get(2);
        assertEquals(Track.TRACK_TYPE_AAC, audio.getType());
        assertEquals(9, audio.getFrames().length);
        assertArrayEquals(new byte[] {0x15, (byte) 0x88, 0x56, (byte) 0xe5, 0x00}, audio.getCodecData());
        assertEquals(8000, audio.getClockRate());
        // 1425 = 48 + 1377, so the first audio sample starts right after the first video sample.
        assertEquals(1425, audio.getFrames()[0].getDataOffset());
        assertEquals(340, audio.getFrames()[0].getDataLength());
        // One AAC frame holds 1024 samples, so at 8000 Hz the second frame's DTS is 1024.
        assertEquals(1024, audio.getFrames()[1].getDts());
        parser.release();
    }

    @Test
    public void fragmentedMp4FromFileAndFromMemory() throws Exception {
        String file = path("fragment1.mp4");
        MP4Parser parser = new MP4Parser();
        assertEquals(0, parser.feedFile(file));
        Map<Integer, Track> tracks = parser.getTracks(true);
        Track video = tracks.get(1);
        Track audio = tracks.get(2);
        assertEquals(Track.TRACK_TYPE_H264, video.getType());
        assertEquals(10, video.getFramesCount());
        assertEquals(45, video.getCodecData().length);
        // tfdt base times: 1 s into the stream
        assertEquals(10240, video.getFrames()[0].getDts());
        assertEquals(2048, video.getFrames()[0].getCts());
        assertEquals(1781, video.getFrames()[0].getDataOffset());
        assertEquals(794, video.getFrames()[0].getDataLength());
        assertEquals(1024, video.getFrames()[0].getLogicalDuration());
        // 11264 = 10240 + 1024, one frame after the first.
        assertEquals(11264, video.getFrames()[1].getDts());
        assertEquals(Track.TRACK_TYPE_AAC, audio.getType());
        assertEquals(8, audio.getFramesCount());
        // 8192 is 8 AAC frames of 1024 samples, the first frame boundary at or after 1 s (8000
        // samples) at 8000 Hz.
        assertEquals(8192, audio.getFrames()[0].getDts());
        assertEquals(3123, audio.getFrames()[0].getDataOffset());

        // The file is copied in after 3 leading zero bytes so that feedCompleteData must start at
        // the given offset rather than at the array's start.
        byte[] bytes = Files.readAllBytes(new File(file).toPath());
        byte[] shifted = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, shifted, 3, bytes.length);
        assertEquals(0, parser.feedCompleteData(shifted, 3, bytes.length));
        Frame f = parser.getFrame(1, 1);
        assertEquals(11264, f.getDts());
        // Data offsets from the in-memory parse equal those from the file, so they count from the
        // start of the given data, not from the array.
        assertEquals(video.getFrames()[1].getDataOffset(), f.getDataOffset());
        parser.release();
    }

    @Test
    public void concatenateFMp4JoinsFragmentsWithContinuousTimes() throws Exception {
        String out = new File(tmp.getRoot(), "joined.mp4").getAbsolutePath();
        long written = MP4Utils.concatenateFMp4(new String[] {path("fragment1.mp4"), path("fragment2.mp4")}, out, true);
        // The return value is the number of bytes written, checked against the size of the output
        // file.
        assertEquals(new File(out).length(), written);

        MP4Parser joined = new MP4Parser();
        assertEquals(0, joined.feedFile(out));
        Frame[] video = joined.getTracks(true).get(1).getFrames();
        assertEquals(20, video.length);
        for (int i = 0; i < video.length; i++) {
            // The joined DTS run from 0 in steps of 1024 with no gap, so fragment1's 1 s start
            // (10240) is moved to 0 and fragment2 continues straight after it.
            assertEquals(i * 1024L, video[i].getDts());
        }
        // Of the 17 audio frames, fragment1 supplies 8.
        assertEquals(17, joined.getTracks(true).get(2).getFrames().length);

        MP4Parser second = new MP4Parser();
        assertEquals(0, second.feedFile(path("fragment2.mp4")));
        Frame source = second.getFrame(1, 0);
        // Joined frame 10 is fragment2's frame 0; its sample bytes must be copied unchanged.
        assertTrue(Arrays.equals(data(path("fragment2.mp4"), source), data(out, video[10])));
        joined.release();
        second.release();
    }

    @Test
    public void badFileGivesErrorStatus() throws Exception {
        File bad = tmp.newFile("bad.mp4");
        byte[] bytes = Files.readAllBytes(new File(path("fragment1.mp4")).toPath());
        Files.write(bad.toPath(), Arrays.copyOf(bytes, 1400)); // cut inside the first sidx box

        MP4Parser parser = new MP4Parser();
        int status = parser.feedFile(bad.getAbsolutePath());
        assertNotEquals(0, status);
        // After a failed feed, getTracks(false) gives null.
        assertNull(parser.getTracks(false));
        // A path that does not exist also gives a nonzero status.
        assertNotEquals(0, parser.feedFile(new File(tmp.getRoot(), "missing.mp4").getAbsolutePath()));
        parser.release();

        String out = new File(tmp.getRoot(), "out.mp4").getAbsolutePath();
        // When an input cannot be parsed, concatenateFMp4 returns the same status feedFile gave
        // for that cut file instead of a byte count.
        assertEquals(status, MP4Utils.concatenateFMp4(new String[] {path("fragment1.mp4"), bad.getAbsolutePath()}, out, true));
    }
}
