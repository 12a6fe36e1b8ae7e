package com.alvavia.ssolib.callbacks;

import com.alvavia.ssolib.UbiquitiException;

/**
 * Callback for API calls that report only the outcome; the exception carries the error details, if
 * any.
 */
public interface BaseUbiquitiCallback {
    /**
     * Raised when the base API call ends
     *
     * @param exception Error details, if any.
     */
    void onComplete(UbiquitiException exception);
}
