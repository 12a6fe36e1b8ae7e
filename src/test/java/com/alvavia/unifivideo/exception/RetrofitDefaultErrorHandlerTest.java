/*
 * Builds Retrofit HTTP errors from a Response with a given status, no headers and no body, then
 * checks how handleError maps them: status 401 is wrapped in UnauthorizedException and status 500
 * comes back unchanged.
 */
package com.alvavia.unifivideo.exception;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class RetrofitDefaultErrorHandlerTest {

    private static RetrofitError httpError(int status) {
        Response response = new Response("https://nvr/api/2.0/camera", status, "reason",
                Collections.<Header>emptyList(), null);
        return RetrofitError.httpError(response.getUrl(), response, null, null);
    }

    @Test
    public void unauthorizedBecomesUnauthorizedExceptionOtherErrorsStay() {
        // Built with null; both cases here map without using that argument.
        RetrofitDefaultErrorHandler handler = new RetrofitDefaultErrorHandler(null);

        RetrofitError unauthorized = httpError(401);
        Throwable mapped = handler.handleError(unauthorized);
        assertTrue(mapped instanceof UnauthorizedException);
        // The original RetrofitError is kept as the cause, so its response stays reachable.
        assertSame(unauthorized, mapped.getCause());

        RetrofitError serverError = httpError(500);
        assertSame(serverError, handler.handleError(serverError));
    }
}
