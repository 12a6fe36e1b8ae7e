/*
 * Reply header filled by Gson from the device's JSON; ControllerClient compares status with 200
 * and routes the reply by requestId.
 */
package com.alvavia.ble.message;

public class ResponseHeader extends Header {

    public String type;
    public int status;
    public String modelKey;
    public String action;
    public String id;

    public ResponseHeader(String type, int status, int requestId, String action, String modelKey, String id) {
        super(requestId);
        this.type = type;
        this.status = status;
        this.modelKey = modelKey;
        this.action = action;
        this.id = id;
    }
}
