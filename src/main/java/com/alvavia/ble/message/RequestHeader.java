/*
 * Request header that Gson writes as JSON, with type fixed to "request" alongside path and method.
 */
package com.alvavia.ble.message;

public class RequestHeader extends Header {

    public String type = "request";
    public String path;
    public String method;

    public RequestHeader(String path, String method, int requestId) {
        super(requestId);
        this.path = path;
        this.method = method;
    }
}
