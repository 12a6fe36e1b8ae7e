package com.alvavia.ssolib.net;

/**
 * Receives the finished response of an asynchronous request, on the networking thread.
 */
public interface ResponseHandler {

    void onResponse(UbiquitiHttpResponse response);
}
