/*
 * Base header carrying the request id that pairs a response with its request.
 */
package com.alvavia.ble.message;

public class Header {
    public int requestId;

    public Header(int requestId) {
        this.requestId = requestId;
    }
}
