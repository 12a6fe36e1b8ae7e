/*
 * Retrofit 1 declarations for the cloud device API under /api/airos/v1, covering token login,
 * device listing, TURN credentials and push-token registration. Bodies are raw TypedInput, so
 * callers supply both the bytes and the MIME type.
 */
package com.alvavia.unifivideo.net.service;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

import rx.Observable;

public interface DeviceService {

    @POST("/api/airos/v1/ufv/local_session")
    Observable<Response> getLoginToken(@Body TypedInput credentials);

    @GET("/api/airos/v1/ufv/devices")
    Observable<Response> getDevices();

    /**
     * Get TURN configuration.
     */
    @GET("/api/airos/v1/ufv/turn/creds")
    Observable<Response> getTurnConfiguration(@Query("username") String deviceId);

    @POST("/api/airos/v1/notifications/ufv/android/register_token")
    Observable<Response> sendNotificationRegistrationToken(@Body TypedInput registrationTokenPayload);
}
