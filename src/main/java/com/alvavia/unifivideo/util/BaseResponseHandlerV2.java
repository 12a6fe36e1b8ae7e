package com.alvavia.unifivideo.util;

/**
 * Common type of the handlers that receive answers to API requests (JSON, binary or a file).
 * Each kind declares its own processResponse.
 */
public abstract class BaseResponseHandlerV2 {

    public BaseResponseHandlerV2() {
    }
}
