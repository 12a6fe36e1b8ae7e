package com.alvavia.unifivideo.util;

import java.util.List;

import retrofit.client.Header;

/**
 * Receives an answer as raw bytes, or the error that ended it.
 */
public abstract class BinaryResponseHandler extends BaseResponseHandlerV2 {

    public BinaryResponseHandler() {
        super();
    }

    public abstract void processResponse(int statusCode, List<Header> headers, byte[] body);

    public abstract void onError(Throwable error);
}
