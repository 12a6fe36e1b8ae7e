/*
 * Retrofit 1 declarations for the 2.0 REST API, covering settings, server and user checks, camera
 * reads and edits, recordings and their media, stream URLs, snapshots and talkback. Every method
 * returns an Observable of the raw Response, so JSON parsing is left to callers. Bodies are raw
 * TypedInput bytes, except TalkbackRequest, which goes through the RestAdapter's converter. Path
 * values are URL-encoded by Retrofit unless marked otherwise.
 */
package com.alvavia.unifivideo.net.service;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedInput;

import rx.Observable;

/** Retrofit interface to connect to the NVR or cloud ems. */
public interface NVRService {

    @GET("/api/2.0/setting")
    Observable<Response> settings();

    @GET("/api/2.0/server")
    Observable<Response> server();

    /**
     * HEAD returns only a status and headers, with no body to read.
     */
    @HEAD("/api/2.0/user")
    Observable<Response> user();

    /**
     * PUT sends the camera document in jsonBody, while updateCamera below sends data to the same
     * path with PATCH, which by HTTP convention is a partial update.
     */
    @PUT("/api/2.0/camera/{cameraId}")
    Observable<Response> saveCamera(
            @Path("cameraId") String cameraId, @Body TypedInput jsonBody);

    @GET("/api/2.0/camera")
    Observable<Response> getCameras();

    @GET("/api/2.0/camera/manage-payload")
    Observable<Response> managePayload();

    @POST("/api/2.0/camera/resetimage/{cameraId}")
    Observable<Response> resetImage(@Path("cameraId") String cameraId, @Body TypedInput empty);

    @POST("/api/2.0/cloud/associate")
    Observable<Response> associateNvr(@Body TypedInput associateData);

    @POST("/api/2.0/cloud/unassociate")
    Observable<Response> disassociateNvr(@Body TypedInput emptyBody);

    @GET("/api/2.0/recording/{recordingId}")
    Observable<Response> getRecording(@Path("recordingId") String recordingId);

    @GET("/api/2.0/video/recording/{recordingId}/playlist.json")
    Observable<Response> getPlaylist(@Path("recordingId") String recordingId);

    /**
     * queryMap carries the scalar filters, and each list element becomes its own repeated key. For
     * example, cameras ["a","b"] gives cameras[]=a&cameras[]=b, and causes map to cause[] the same
     * way.
     */
    @GET("/api/2.0/recording")
    Observable<Response> getRecordings(
            @QueryMap Map<String, String> queryMap,
            @Query("cameras[]") List<String> cameras,
            @Query("cause[]") List<String> causes);

    @PUT("/api/2.0/recording/{recordingId}")
    Observable<Response> updateRecording(
            @Path("recordingId") String recordingId, @Body TypedInput data);

    @DELETE("/api/2.0/recording/{recordingId}")
    Observable<Response> deleteRecording(
            @Path("recordingId") String recordingId);

    /**
     * With encode = false, media is inserted verbatim, so a value like "a/b" yields
     * .../{recordingId}/a/b and the slash is kept as a path separator.
     */
    @GET("/api/2.0/video/recording/{recordingId}/{media}")
    Observable<Response> getMedia(@Path("recordingId") String recordingId,
                                  @Path(value = "media", encode = false) String media);

    @POST("/api/2.0/camera/upgrade/{cameraId}")
    Observable<Response> upgradeCamera(@Path("cameraId") String cameraId);

    /**
     * TalkbackRequest is an object body, so the RestAdapter's converter serializes it rather than
     * sending raw bytes.
     */
    @POST("/api/2.0/camera/talkback/{cameraId}")
    Observable<Response> getTalkbackChannel(
            @Path("cameraId") String cameraId,
            @Body TalkbackRequest talkbackRequest);

    @PATCH("/api/2.0/camera/{cameraId}")
    Observable<Response> updateCamera(
            @Path("cameraId") String cameraId,
            @Body TypedInput data);

    @POST("/api/2.0/login")
    Observable<Response> login(@Body TypedInput credentials);

    // Streaming
    @GET("/api/2.0/stream/{cameraId}/{channelResolution}/url")
    Observable<Response> getStreamInfo(
            @Path("cameraId") String cameraId,
            @Path("channelResolution") String channelResolution);

    @GET("/api/2.0/camera/{cameraId}")
    Observable<Response> getCamera(@Path("cameraId") String cameraId);

    @GET("/api/2.0/snapshot/camera/{cameraId}")
    Observable<Response> getCameraSnapshot(@Path("cameraId") String cameraId,
                                           @QueryMap Map<String, String> queryMap);

    /**
     * Both mobileKey and cameraId are path segments, so the playlist URL is built entirely from
     * them with no query string.
     */
    @GET("/api/2.0/hls/{mobileKey}/{cameraId}/playlist.m3u8")
    Observable<Response> getHLSPlaylist(
            @Path("mobileKey") String mobileKey,
            @Path("cameraId") String cameraId);

    /**
     * Has no fields, so the talkback body carries no data.
     */
    final class TalkbackRequest {
    }
}
