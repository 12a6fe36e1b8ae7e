/*
 * Exception that carries an integer error code and the HTTP response alongside the usual message
 * and cause. Every constructor funnels into the four-argument one, and those without an explicit
 * code use OTHER_CAUSE.
 */
package com.alvavia.ssolib;

import com.alvavia.ssolib.net.UbiquitiApiConnectionFactory;
import com.alvavia.ssolib.net.UbiquitiHttpResponse;

public class UbiquitiException extends Exception {

	/**
	 * Codes read back through getErrorCode, for example INVALID_PARAMETER for a search with a null
	 * type or term.
	 */
	public static int OTHER_CAUSE = 1;
	public static int INVALID_PARAMETER = 2;
	public static int INVALID_USERNAME_OR_PASSWORD = 3;
	public static int UNAUTHORIZED = 4;
	public static int BAD_REQUEST = 5;

	private int mErrorCode;
	private UbiquitiHttpResponse mResponse;

	public UbiquitiException(Throwable throwable, UbiquitiApiConnectionFactory.UbiquitiHttpResponseImpl response) {
		this(OTHER_CAUSE, null, throwable, response);
	}

	public UbiquitiException(UbiquitiHttpResponse ubiquitiHttpResponse) {
		// With a response present, the exception stored in it becomes the cause. A null response
		// leaves both cause and response null.
		this(OTHER_CAUSE, null, ubiquitiHttpResponse != null ? ubiquitiHttpResponse.getException() : null, ubiquitiHttpResponse);
	}

	/**
	 * No cause is attached, so only the code, message and response describe the error.
	 */
	public UbiquitiException(int error, String message, UbiquitiHttpResponse ubiquitiHttpResponse) {
		this(error, message, null, ubiquitiHttpResponse);
	}

	public UbiquitiException(String message, Throwable throwable, UbiquitiHttpResponse response) {
		this(OTHER_CAUSE, message, throwable, response);
	}

	public UbiquitiException(int error, String message, Throwable throwable, UbiquitiHttpResponse response) {
		super(message, throwable);
		mErrorCode = error;
		mResponse = response;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public UbiquitiHttpResponse getResponse() {
		return mResponse;
	}

}
