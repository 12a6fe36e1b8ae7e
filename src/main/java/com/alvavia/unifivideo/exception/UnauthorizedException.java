/*
 * Unchecked exception for an unauthorized condition; its four constructors pass any message and
 * cause straight to RuntimeException, so callers need not declare it.
 */
package com.alvavia.unifivideo.exception;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(Throwable throwable) {
        super(throwable);
    }

    public UnauthorizedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnauthorizedException(String detailMessage) {
        super(detailMessage);
    }

    public UnauthorizedException() {

    }
}
