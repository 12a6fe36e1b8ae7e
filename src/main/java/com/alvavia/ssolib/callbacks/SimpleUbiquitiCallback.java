package com.alvavia.ssolib.callbacks;

/**
 * Implementers must handle both overloads: this result one and the inherited exception one.
 */
public interface SimpleUbiquitiCallback<T> extends BaseUbiquitiCallback {
    /**
     * Raised when the API call ends with a result
     *
     * @param result Result of the API call
     */
    void onComplete(T result);
}
