/*
 * Abstract base for handlers of JSON responses: subclasses implement processResponse to receive
 * the status, headers and parsed object. decompressIfNeeded turns raw body bytes into text, and
 * its flag comes from injection, the constructor or the setter.
 */
package com.alvavia.unifivideo.util;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONObject;

import retrofit.client.Header;

public abstract class JsonResponseHandler extends BaseResponseHandlerV2 {
    /**
     * Injection overwrites this default whenever the object is member-injected.
     */
    @Inject @Named("SHOULD_DECOMPRESS_RESPONSE")
    boolean mShouldDecompress = false;

    Decompressor mDecompressor = new Decompressor();

    public JsonResponseHandler() {
        // no-op
    }

    public JsonResponseHandler(boolean _shouldDecompress) {
        setShouldDecompress(_shouldDecompress);
    }

    public void setShouldDecompress(boolean _shouldDecompress) {
        this.mShouldDecompress = _shouldDecompress;
    }

    public String decompressIfNeeded(byte[] bytes) {
        // When the flag is off, the bytes are decoded with the platform default charset.
        return mShouldDecompress
                ? mDecompressor.decompressToString(bytes)
                : new String(bytes);
    }

    public abstract void processResponse(int status, List<Header> headers, JSONObject jsonObject);
}
