/*
 * Retrofit 1 declarations for calling a camera directly. Each call returns an RxJava Observable of
 * the raw HTTP Response, and the request runs on subscription. The 0.1 and 1.0 groups expose the
 * same list, login and setup actions under different path prefixes, and the version call sits
 * outside both prefixes.
 */
package com.alvavia.unifivideo.net.service;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.mime.TypedInput;

import rx.Observable;

/**
 * Retrofit interface to connect to the camera directly.
 */
public interface CameraService {

    @GET("/api/0.1/ap")
    Observable<Response> getAPs0_1();

    @POST("/api/0.1/login")
    Observable<Response> login0_1(@Body TypedInput login);

    @PUT("/api/0.1/setup")
    Observable<Response> setup0_1(@Body TypedInput setup);

    @GET("/api/1.0/ap")
    Observable<Response> getAPs1_0();

    @POST("/api/1.0/login")
    Observable<Response> login1_0(@Body TypedInput login);

    @PUT("/api/1.0/setup")
    Observable<Response> setup1_0(@Body TypedInput setup);

    @GET("/api/version")
    Observable<Response> version();
}
