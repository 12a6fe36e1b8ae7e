package com.alvavia.ble.message;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The framed, deflated header + body messages that AfvBleClient sends inside BLE packets, and the
 * device's reply read back into a Response.
 */
public class MessageTest {

    @Test
    public void requestAndReplyUnpackToHeaderAndBody() {
        Message request = new Message(new RequestHeader("/api/1.2/ap", "GET", 3), "{}".getBytes(), true);

        // The device side reads the request frame.
        Response asReceived = new Response(ByteBuffer.wrap(request.getBuffer().array()));
        RequestHeader header = new Gson().fromJson(asReceived.headerString, RequestHeader.class);
        assertEquals("request", header.type);
        assertEquals("/api/1.2/ap", header.path);
        assertEquals("GET", header.method);
        assertEquals(3, header.requestId);
        assertEquals("{}", new String(asReceived.body()));

        String apList = "[{\"ssid\":\"home\",\"security\":\"wpa2\"}]";
        Message reply = new Message(new ResponseHeader("response", 200, 3, null, "ap", null), apList.getBytes(), true);

        Response response = new Response(ByteBuffer.wrap(reply.getBuffer().array()));
        assertEquals(200, response.header.status);
        assertEquals(3, response.header.requestId);
        assertEquals("ap", response.header.modelKey);
        assertEquals(apList, new String(response.body()));
    }
}
