package com.alvavia.unifivideo.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.DataChannel;

public class RequestGeneratorTest {

    // sendApiRequest frames every cloud API call this way, and ApiDataChannelObserver reads the
    // reply, which echoes the id field, in the same layout: the id must sit in the first 4 bytes.
    @Test
    public void framesRequestAsLengthIdHeaderBody() throws Exception {
        RequestGenerator generator = new RequestGenerator();
        String header = generator.generateHeader("/api/2.0/recording", "GET", "?cameras[]=a&cause[]=motion");
        DataChannel.Buffer buffer = generator.generateByteBuffer(7, header, "{\"x\":1}");

        assertTrue(buffer.binary);
        ByteBuffer data = buffer.data;
        assertEquals(data.remaining() - 4, data.getInt());
        assertEquals(7, data.getInt());
        assertEquals(0, data.getInt());
        byte[] headerBytes = new byte[data.getInt()];
        data.get(headerBytes);
        byte[] body = new byte[data.remaining()];
        data.get(body);
        JSONObject sentHeader = new JSONObject(new String(headerBytes, Charset.forName("UTF-8")));
        assertEquals("/api/2.0/recording", sentHeader.getString("path"));
        assertEquals("GET", sentHeader.getString("method"));
        assertEquals("cameras[]=a&cause[]=motion", sentHeader.getString("query"));
        assertArrayEquals("{\"x\":1}".getBytes("UTF-8"), body);

        // NVRManager passes its query without the "?", ImageContentProvider with it
        assertEquals(sentHeader.toString(), generator.generateHeader("/api/2.0/recording", "GET", "cameras[]=a&cause[]=motion"));
    }
}
