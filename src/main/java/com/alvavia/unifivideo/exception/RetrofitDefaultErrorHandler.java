package com.alvavia.unifivideo.exception;

import com.alvavia.unifivideo.otto.UIBus;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Error handler of the recorder and device service adapters: an HTTP 401 becomes an
 * UnauthorizedException (subscribers log the user out on it); any other failure stays the
 * RetrofitError.
 */
public class RetrofitDefaultErrorHandler implements ErrorHandler {

    private final UIBus mUIBus;

    public RetrofitDefaultErrorHandler(UIBus uiBus) {
        mUIBus = uiBus;
    }

    @Override
    public Throwable handleError(RetrofitError cause) {
        Response response = cause.getResponse();
        if (response != null && response.getStatus() == 401) {
            Timber.w("Request to %s was not authorized.", cause.getUrl());
            return new UnauthorizedException(cause);
        }
        return cause;
    }
}
