/*
 * Parses a device reply made of a header part and a body part. The header is decoded to JSON and
 * mapped onto ResponseHeader, while the body may stay partial until appendBody supplies the
 * missing bytes. body() exposes the content only once isComplete() holds.
 */
package com.alvavia.ble.message;

import com.google.gson.Gson;

import java.nio.ByteBuffer;

import okio.Buffer;

public class Response {

    public String headerString;
    public ResponseHeader header;
    private Part mBodyPart;

    public Response(ByteBuffer response) {
        // Working on a duplicate leaves the caller's buffer position unchanged.
        ByteBuffer buffer = response.duplicate();
        Part headerPart = Part.parse(buffer);
        Gson gson = new Gson();
        // Part does not inflate a header followed by body bytes, because its bytesNeeded is
        // negative rather than zero, so it is inflated here.
        if (headerPart.isCompressed) {
            headerString = new String(Part.decompress(headerPart.content));
        } else {
            headerString = new String(headerPart.content);
        }
        header = gson.fromJson(headerString, ResponseHeader.class);
        // The body is the last part, so a chunk that ends where the body ends gives bytesNeeded
        // exactly 0.
        mBodyPart = Part.parse(buffer);
    }

    public Response(Buffer body) {
        this(ByteBuffer.wrap(body.readByteArray()));
    }

    public byte[] body() {
        return isComplete() ? mBodyPart.content : null;
    }

    public void appendBody(ByteBuffer byteBuffer) {
        mBodyPart.appendContent(byteBuffer);
    }

    public boolean isComplete() {
        return mBodyPart.bytesNeeded == 0;
    }
}
