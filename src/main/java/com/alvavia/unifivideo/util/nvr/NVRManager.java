/*
 * Carries camera and recording requests to an NVR over one of two transports, chosen on each call
 * by mSession.isCloudConnection(). When that is true, the API path, method and body go to
 * mWebRtcConnectionFactory.sendApiRequest together with a response handler; otherwise the matching
 * NVRService call runs through RxJava, and its callback reads the body, parses it as a JSONObject
 * and hands status, headers and JSON to a handler of the same kind. Failures are reported by
 * posting NetworkErrorEvent or DownloadFileEvent on mUIBus, or are only logged. V3_1 firmware
 * changes camera identifiers, query parameter names and the download URL. The instance also keeps
 * shared state: a 10-second gate on camera list refreshes, a 5-second stream-priming timer with
 * its serial task queue, and the thread of the current plain HTTP download.
 */
package com.alvavia.unifivideo.util.nvr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.otto.Subscribe;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.UnifiVideoApplication;
import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.entity.Recording;
import com.alvavia.unifivideo.entity.RecordingFilter;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.DataEvent;
import com.alvavia.unifivideo.otto.event.DownloadFileEvent;
import com.alvavia.unifivideo.otto.event.NetworkErrorEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.util.FileDownloadResponseHandler;
import com.alvavia.unifivideo.util.JSONUtils;
import com.alvavia.unifivideo.util.JsonResponseHandler;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.SerialExecutor;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.TrackingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class NVRManager {

  public static String LOG_TAG = NVRManager.class.getSimpleName();
  /**
   * Used only by the plain HTTP download thread, which calls it synchronously; all other requests
   * go through mNvrService or the WebRTC factory.
   */
  @Inject
  @Named("NvrHttpClient")
  protected OkHttpClient nvrHttpClient;
  @Inject
  protected Tracker mTracker;
  @Inject
  UniFiDatabaseHelper mDbHelper;
  @Inject
  Context mContext;
  @Inject
  NVRService mNvrService;
  @Inject
  Session mSession;
  @Inject
  UIBus mUIBus;
  @Inject
  UBNTWebRTCConnectionFactory mWebRtcConnectionFactory;
  /**
   * This handler serves both the camera list and single-camera replies, so retrieveCameras and
   * retrieveCamera set its data type to CAMERAS or CAMERA right before each use.
   */
  @Inject
  RetrieveCamerasResponseHandler mRetrieveCamerasResponseHandler;
  @Inject
  RetrieveRecordingResponseHandler mLazyRetrieveRecordingResponseHandler;
  @Inject
  RetrieveRecordingsResponseHandler mRetrieveRecordingsResponseHandler;
  @Inject
  UpdateCameraResponseHandler mLazyUpdateCameraResponseHandler;
  @Inject
  UpdateRecordingResponseHandler mLazyUpdateRecordingResponseHandler;

  /**
   * Holds the most recently started HTTP download thread; cancelFileDownload interrupts only this
   * one, and starting another download replaces the reference.
   */
  private Thread mHttpDownloadFileThread;
  /**
   * -1 means camera list requests are open; any other value is the epoch time in milliseconds
   * until which retrieveCameras ignores calls that do not pass skipInProgressCheck.
   */
  private long cameraRefreshTimestamp = -1;
  /**
   * Null when priming is stopped; startPrimingTimer replaces it and stopPrimingTimer cancels and
   * clears it.
   */
  private Timer mPrimingTimer;
  /**
   * Keyed by camera UUID, holding the time of the last successful prime; failed requests and a
   * missing service remove the entry so the next timer round retries that camera.
   */
  private Map<String, Long> mPrimeStreamTimestamps = new HashMap<>();
  /**
   * Runs prime tasks one at a time; each task below calls scheduleNext on every exit path,
   * including throttled skips, failures and a missing service.
   */
  private SerialExecutor mPrimeCameraExecutor = new SerialExecutor();

  public NVRManager() {
  }

  /**
   * Only receives events once retrieveCameras has registered this instance on mUIBus. A CAMERAS
   * data event reopens the refresh gate at once instead of waiting out the 10 seconds; other data
   * types leave it alone.
   */
  @Subscribe
  public void onDataEvent(DataEvent event) {
    if (event.getDataType() == DataEvent.DATA_TYPE.CAMERAS) {
      //Allow camera requests
      cameraRefreshTimestamp = -1;
    }
  }

  public void startPrimingTimer() {
    // Any running timer is cancelled first so two timers never prime at once.
    if (mPrimingTimer != null) {
      mPrimingTimer.cancel();
    }

    //Only start timer if V3.1 NVR
    NVR nvr = mSession.getNvr();
    // For other firmware no new timer is created, so priming stays off until a later call sees
    // V3_1.
    if (nvr.getFirmwareVersion() != NVR.FIRMWARE_VERSION.V3_1) {
      return;
    }

    mPrimingTimer = new Timer();
    // Runs first with no delay and then every 5000 ms on the Timer's own background thread, so
    // primeCameraStreams and its database read stay off the main thread.
    mPrimingTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        primeCameraStreams();
      }
    }, 0, 5000);
  }

  public void stopPrimingTimer() {
    if (mPrimingTimer != null) {
      mPrimingTimer.cancel();
      // Cleared because a cancelled Timer cannot accept new tasks; startPrimingTimer creates a
      // fresh one.
      mPrimingTimer = null;
    }
  }

  /**
   * Retrieve a list of cameras.
   */
  public boolean retrieveCameras(boolean skipInProgressCheck, final boolean notifyUserOnError) {

    //Register for camera events
    try {
      // Registration runs on every call so that onDataEvent can reopen the gate; any exception the
      // bus throws here is ignored and the request still proceeds.
      mUIBus.register(this);
    } catch (Exception e) {
      //Ignore
    }

    //Prevent the camera refresh from being triggered multiple times.
    if (skipInProgressCheck || cameraRefreshTimestamp <= System.currentTimeMillis()) {
      //Block future camera requests for 10 seconds
      cameraRefreshTimestamp = System.currentTimeMillis() + 10000;
    } else {
      // Reached while the gate is still set and skipInProgressCheck is false: a call at t=1000 ms
      // sets the gate to 11000, so a call at t=5000 ends here with false, while one at t=11000
      // passes and sets it to 21000.
      Timber.d("retrieveCameras ignored because request is currently in progress.");
      return false;
    }

    mSession.getNvr();
    if (mSession.isCloudConnection()) {
      //Using direct WebRTC connection, send request.
      mRetrieveCamerasResponseHandler.setDataType(DataEvent.DATA_TYPE.CAMERAS);
      // A negative result from sendApiRequest is treated as a failed send, so the gate is reopened
      // at once and the caller gets false.
      if (mWebRtcConnectionFactory.sendApiRequest("/api/2.0/camera", "GET", null, null, mRetrieveCamerasResponseHandler) < 0) {
        cameraRefreshTimestamp = -1;
        return false;
      }
    } else {
      //Not a direct WebRTC Connection, send NVR request.
      this.mNvrService = getmNvrService();
      if (mNvrService != null) {

        // The request runs on the io scheduler and both callbacks run on the main thread, where
        // they update the shared gate field.
        mNvrService.getCameras().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                  @Override
                  public void call(Response response) {
                    try {
                      String responseStr = NetworkUtils.getResponseBodyAsString(response, false);
                      JSONObject responseJson = new JSONObject(responseStr);
                      mRetrieveCamerasResponseHandler.setDataType(DataEvent.DATA_TYPE.CAMERAS);
                      // The gate is reopened only after a reply parses and is handled; if parsing
                      // throws, the exception is just logged and the gate stays set until its 10
                      // seconds pass or a CAMERAS data event arrives.
                      mRetrieveCamerasResponseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);

                      //Unblock future camera requests
                      cameraRefreshTimestamp = -1;

                    } catch (Exception e) {
                      //Something bad happened
                      Timber.e(e, null);
                    }
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable error) {
                    //Unblock future camera requests
                    cameraRefreshTimestamp = -1;

                    // On a transport error the gate is reopened and notifyUserOnError is carried
                    // in the event for its subscribers to act on.
                    mUIBus.post(new NetworkErrorEvent("Unable to retrieve Cameras.", null, notifyUserOnError, error));
                  }
                });
      } else {
        Timber.i("NVR Service is null, cannot retrieve cameras.");
      }
    }

    return true;
  }

  /**
   * Fetches one camera by id and feeds the reply to the shared camera handler with data type
   * CAMERA. The HTTP path sets no schedulers, so its callbacks run on whatever thread the
   * NVRService observable emits on.
   */
  public void retrieveCamera(final String cameraId, final boolean notifyUserOnError) {
    try {
      final boolean isWebRTC = mSession.isCloudConnection();
      if (isWebRTC) {
        final String accessTokenUri = "/api/2.0/camera/" + cameraId;
        mRetrieveCamerasResponseHandler.setDataType(DataEvent.DATA_TYPE.CAMERA);
        mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "GET", null, null, mRetrieveCamerasResponseHandler);
      } else {
        getmNvrService().getCamera(cameraId).subscribe(new Action1<Response>() {
          @Override
          public void call(Response response) {
            //Get the response body as a string
            String responseStr = null;
            try {
              responseStr = NetworkUtils.getResponseBodyAsString(response, false);
              JSONObject responseJson = new JSONObject(responseStr);
              mRetrieveCamerasResponseHandler.setDataType(DataEvent.DATA_TYPE.CAMERA);
              mRetrieveCamerasResponseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);
            } catch (Exception e) {
              Timber.e(e, null);
              // responseStr is still null when reading the body failed, and holds the raw text
              // when only the JSON parse failed.
              mUIBus.post(new NetworkErrorEvent("Unable to retrieve Camera with id=" + cameraId, responseStr, notifyUserOnError, e));
            }
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable error) {
            mUIBus.post(new NetworkErrorEvent("Unable to retrieve Camera with id=" + cameraId, null, notifyUserOnError, error));
          }
        });
      }
    } catch (Exception e) {
      // Failures while setting up the request, before any callback, land here and are only logged,
      // without a NetworkErrorEvent.
      Timber.e(e, null);
    }
  }

  public void updateCamera(Camera camera, CameraSetupInfo cameraSetupInfo) {
    try {
      final boolean isWebRTC = mSession.isCloudConnection();

      NVR nvr = mSession.getNvr();
      String cameraId;
      // V3_1 firmware addresses cameras by UUID and older firmware by id; saveCamera and
      // resetCamera make the same choice on their HTTP paths.
      if (nvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
        cameraId = camera.getUuid();
      } else {
        cameraId = camera.getId();
      }

      //Build JSON Payload
      JSONObject payloadObj = generateUpdateCameraPayload(cameraSetupInfo);

      if (isWebRTC) {
        final String accessTokenUri = "/api/2.0/camera/" + cameraId;
        // Over WebRTC the payload is sent as JSON text with PATCH, and the reply goes to
        // mRetrieveCamerasResponseHandler rather than the update handler used on the HTTP path.
        mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "PATCH", null, payloadObj.toString(), mRetrieveCamerasResponseHandler);
      } else {
        //Convert to payload
        TypedInput payload = JSONUtils.convertToTypedInput(payloadObj);

        getmNvrService().updateCamera(cameraId, payload)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                  @Override
                  public void call(Response response) {
                    //Get the response body as a string
                    String responseStr = null;
                    try {
                      responseStr = NetworkUtils.getResponseBodyAsString(response, false);
                      JSONObject responseJson = new JSONObject(responseStr);
                      mLazyUpdateCameraResponseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);
                    } catch (Exception e) {
                      Timber.e(e, null);
                      // Errors from updating always set the notify flag to true, since this method
                      // takes no notifyUserOnError argument.
                      mUIBus.post(new NetworkErrorEvent("Unable to update camera.", responseStr, true, e));
                    }
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable error) {
                    mUIBus.post(new NetworkErrorEvent("Unable to update camera.", null, true, error));
                  }
                });
      }
    } catch (Exception e) {
      Timber.e(e, null);
      // This outer catch covers setup failures on both transports, such as building the payload or
      // starting the request, and reports them to the user the same way callback failures are.
      mUIBus.post(new NetworkErrorEvent("Unable to update camera.", null, true, e));
    }
  }

  private JSONObject generateUpdateCameraPayload(CameraSetupInfo cameraSetupInfo) {
    // Always sends managed=true with the name and credentials from the setup info; with org.json,
    // a null value passed to put removes the key, so a missing name or credential is left out of
    // the payload rather than sent as null.
    JSONObject obj = new JSONObject();
    try {
      obj.put("managed", true);
      obj.put("name", cameraSetupInfo.getCameraName());
      obj.put("username", cameraSetupInfo.getCameraUserName());
      obj.put("password", cameraSetupInfo.getCameraPassword());
    } catch (JSONException e) {
      //We already know the names of the keys, will not have an exception.
    }
    return obj;
  }

  public void saveCamera(Camera camera) {
    try {
      NVR nvr = mSession.getNvr();
      String cameraId;
      final boolean isWebRTC = mSession.isCloudConnection();
      // The cloud path always addresses the camera by getId and sends the full camera JSON with
      // PUT; only the HTTP path switches to the UUID for V3_1.
      if (isWebRTC) {
        final String accessTokenUri = "/api/2.0/camera/" + camera.getId();
        mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "PUT", null, camera.getJson().toString(), mLazyUpdateCameraResponseHandler);
      } else {

        try {
          if (nvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
            cameraId = camera.getUuid();
          } else {
            cameraId = camera.getId();
          }
          getmNvrService().saveCamera(cameraId, JSONUtils.convertToTypedInput(camera.getJson()))
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribeOn(Schedulers.io())
                  .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                      //Get the response body as a string
                      String responseStr = null;
                      try {
                        responseStr = NetworkUtils.getResponseBodyAsString(response, false);
                        JSONObject responseJson = new JSONObject(responseStr);
                        mLazyUpdateCameraResponseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);
                      } catch (Exception e) {
                        Timber.e(e, null);
                        mUIBus.post(new NetworkErrorEvent("Unable to save camera settings.", responseStr, true, e));
                      }
                    }
                  }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                      mUIBus.post(new NetworkErrorEvent("Unable to save camera settings.", null, true, error));
                    }
                  });
        } catch (Exception e) {
          // Setup failures on the HTTP path stop at this inner catch and are only logged, so the
          // outer catch's error event is reached only from the cloud path or from reading the
          // session.
          Timber.e("Could not save camera settings.", e);
        }
      }
    } catch (Exception e) {
      Timber.e(e, null);
      mUIBus.post(new NetworkErrorEvent("Unable to save camera settings.", null, true, e));
    }
  }

  /**
   * Fetches the manage payload into the caller's handler. Decompression is switched on before
   * either transport runs, so the handler is configured before any reply can reach it.
   */
  public void managePayload(final JsonResponseHandler responseHandler) {
    responseHandler.setShouldDecompress(true);

    final boolean isWebRTC = mSession.isCloudConnection();
    if(isWebRTC) {
      final String accessTokenUri = "/api/2.0/camera/manage-payload";
      mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "GET", null, null, responseHandler);
    } else {
      getmNvrService().managePayload()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<Response>() {
                @Override
                public void call(Response response) {
                  String respStr;
                  JSONObject respJson;
                  try {
                    respStr = NetworkUtils.getResponseBodyAsString(response, false);
                  } catch(IOException e) {
                    respStr = null;
                  }

                  // Each stage falls back to null instead of throwing: a read failure leaves both
                  // values null, and a parse failure keeps the raw text but no JSON.
                  if(respStr != null) {
                    try {
                      respJson = new JSONObject(respStr);
                    } catch (JSONException e) {
                      respJson = null;
                    }
                  } else {
                    respJson = null;
                  }

                  // Only a parsed body reaches the handler; otherwise a single error event carries
                  // whatever raw text was read, with no throwable.
                  if(respJson != null) {
                    responseHandler.processResponse(response.getStatus(), response.getHeaders(), respJson);
                  } else {
                    mUIBus.post(new NetworkErrorEvent("Unable to get manage payload", respStr, true, null));
                  }
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  mUIBus.post(new NetworkErrorEvent("Unable to get manage payload", null, true, null));
                }
              });

    }
  }

  /**
   * Asks the NVR to reset a camera's image settings. On the cloud path the camera is always
   * addressed by getId and no toast is posted here; the HTTP path picks the identifier by
   * firmware.
   */
  public void resetCamera(Camera camera) {
    NVR nvr = mSession.getNvr();
    String cameraId;

    final boolean isWebRTC = mSession.isCloudConnection();
    if (isWebRTC) {
      final String accessTokenUri = "/api/2.0/camera/resetimage/" + camera.getId();
      mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "POST", null, null, mLazyUpdateCameraResponseHandler);
    } else {
      try {
        if (nvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
          cameraId = camera.getUuid();
        } else {
          cameraId = camera.getId();
        }
        // an empty JSON body: the HTTP client takes no POST without one
        getmNvrService().resetImage(cameraId, JSONUtils.convertToTypedInput(new JSONObject()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                  @Override
                  public void call(Response response) {
                    //Get the response body as a string
                    String responseStr = null;
                    try {
                      responseStr = NetworkUtils.getResponseBodyAsString(response, false);
                      JSONObject responseJson = new JSONObject(responseStr);
                      Timber.d("reset camera response: " + responseJson.toString());
                      // The success toast is posted as soon as the body parses as JSON, before the
                      // update handler sees the status code.
                      mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.HAPPY, mContext.getString(R.string.success_exclamation), mContext.getString(R.string.image_settings_reset_successful), Toast.LENGTH_SHORT));
                      mLazyUpdateCameraResponseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);
                    } catch (Exception e) {
                      Timber.e(e, null);
                      mUIBus.post(new NetworkErrorEvent("Unable to reset camera image.", responseStr, true, e));
                    }
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable error) {
                    mUIBus.post(new NetworkErrorEvent("Unable to reset camera image.", null, true, error));
                  }
                });
      } catch (Exception e) {
        // Setup failures here are only logged; no error event reaches the user.
        Timber.e("Could not reset camera image.", e);
      }
    }


  }

  /**
   * Sends a caller-built payload for a recording with PUT. The HTTP call sets no schedulers, so
   * its callbacks run on the thread the observable emits on.
   */
  public void updateRecording(Recording recording, JSONObject payload, final boolean notifyUserOnError) {

    try {
      final boolean isWebRTC = mSession.isCloudConnection();

      if (isWebRTC) {
        final String accessTokenUri = "/api/2.0/recording/" + recording.getId();
        mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "PUT", null, payload.toString(), mLazyUpdateRecordingResponseHandler);
      } else {
        //Convert to payload
        TypedInput typedInput = JSONUtils.convertToTypedInput(payload);
        getmNvrService().updateRecording(recording.getId(), typedInput)
                .subscribe(new Action1<Response>() {
                  @Override
                  public void call(Response response) {
                    //Get the response body as a string
                    String responseStr = null;
                    try {
                      responseStr = NetworkUtils.getResponseBodyAsString(response, false);
                      JSONObject responseJson = new JSONObject(responseStr);
                      Timber.d("update recording response: %s", responseJson);
                      mLazyUpdateRecordingResponseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);
                    } catch (Exception e) {
                      Timber.e(e, null);
                      mUIBus.post(new NetworkErrorEvent("Unable to update recording.", responseStr, notifyUserOnError, e));
                    }
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable error) {
                    mUIBus.post(new NetworkErrorEvent("Unable to update recording.", null, notifyUserOnError, error));
                  }
                });
      }
    } catch (Exception e) {
      Timber.e("Could not update recording.", e);
    }
  }

  /**
   * Retrieve a list of recordings.
   */
  public boolean retrieveRecordings(RecordingFilter recordingFilter, final String sortBy,
                                    final String sortDirection, final int skip,
                                    final int limit, List<Camera> cameras, final boolean notifyUserOnError) {

    // Builds one map of query parameters, then sends it either as a joined query string over
    // WebRTC or as separate arguments to NVRService. Parameter names follow firmware: V3_1 uses
    // sortby, archived, starttime and endtime, older firmware sortBy, locked, startTime and
    // endTime. Results go to mRetrieveRecordingsResponseHandler; the method returns false only
    // when the WebRTC send fails.
    NVR currentNVR = mSession.getNvr();

    Map<String, String> requestParams = new HashMap<>();

    //sortby for V3.1; sortBy otherwise.
    if (!TextUtils.isEmpty(sortBy)) {
      if (currentNVR.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
        requestParams.put("sortby", sortBy);
      } else {
        requestParams.put("sortBy", sortBy);
      }
    }

    if (!TextUtils.isEmpty(sortDirection)) {
      requestParams.put("sort", sortDirection);
    }

    // skip and limit are always sent, even when zero, whereas sortBy and sortDirection are left
    // out when null or empty.
    requestParams.put("skip", Integer.toString(skip));

    requestParams.put("limit", Integer.toString(limit));

    if (recordingFilter.hasLockFilter()) {
      if (currentNVR.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
        requestParams.put("archived", Boolean.toString(recordingFilter.isLocked()));
      } else {
        requestParams.put("locked", Boolean.toString(recordingFilter.isLocked()));
      }
    }

    if (recordingFilter.getDateFrom() != null) {
      //starttime for V3.1; startTime otherwise.
      if (currentNVR.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
        // Dates are sent as decimal epoch milliseconds taken from getMillis.
        requestParams.put("starttime", Long.toString(recordingFilter.getDateFrom().getMillis()));
      } else {
        requestParams.put("startTime", Long.toString(recordingFilter.getDateFrom().getMillis()));
      }
    }

    if (recordingFilter.getDateTo() != null) {
      if (currentNVR.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
        requestParams.put("endtime", Long.toString(recordingFilter.getDateTo().getMillis()));
      } else {
        requestParams.put("endTime", Long.toString(recordingFilter.getDateTo().getMillis()));
      }
    }

    // Empty when neither full-time nor motion recording is selected, in which case no
    // recording-type parameters are added.
    List<String> recordingModes = getRecordingModeFilter(currentNVR, recordingFilter);


    final boolean isWebRTC = mSession.isCloudConnection();
    if (isWebRTC) {
      final String accessTokenUri = "/api/2.0/recording";

      //Build the query using the filters provided
      List<String> params = new ArrayList<>();
      // requestParams is a HashMap, so the order of these entries in the query is not fixed.
      for (Map.Entry<String, String> entry : requestParams.entrySet()) {
        params.add(entry.getKey() + "=" + entry.getValue());
      }

      // The cloud path passes false and so always filters by camera id, even on V3_1, while the
      // recording-type key below does follow the firmware.
      List<String> cameraUUIDs = getCameraFilters(recordingFilter, cameras, false);
      for (String uuid : cameraUUIDs) {
        params.add("cameras[]" + "=" + uuid);
      }

      for (String type : recordingModes) {
        if (currentNVR.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
          params.add("cause[]" + "=" + type);
        } else {
          params.add("eventType[]" + "=" + type);
        }
      }

      // Values are joined as they are, with no encoding at this step. For example, a sortBy of
      // startTime, skip 0, limit 20, one camera with id 5 and motion only on older firmware give
      // sortBy=startTime, skip=0, limit=20, cameras[]=5 and eventType[]=motionRecording joined by
      // &, with the map entries in any order.
      final String query = TextUtils.join("&", params);

      if (mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "GET", query, null, mRetrieveRecordingsResponseHandler) < 0) {
        return false;
      }
    } else {
      //Not a direct WebRTC Connection, use NVR
      List<String> targetCameras;
      // Over HTTP, V3_1 filters by camera UUID and older firmware by camera id.
      if (currentNVR.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
        targetCameras = getCameraFilters(recordingFilter, cameras, true);
      } else {
        targetCameras = getCameraFilters(recordingFilter, cameras, false);
      }
      Timber.d("cameraIds: " + targetCameras);
      final NVRService nvrService = getmNvrService();
      if (nvrService != null) {
        nvrService.getRecordings(requestParams, targetCameras, recordingModes)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                  @Override
                  public void call(Response response) {
                    try {
                      // The body is read line by line and rejoined without line breaks, which is
                      // harmless for JSON because raw line breaks there can only be whitespace
                      // between tokens; parse failures are only logged.
                      BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                      StringBuilder sb = new StringBuilder();
                      String line = "";
                      while ((line = reader.readLine()) != null) {
                        sb.append(line);
                      }
                      String responseStr = sb.toString();
                      JSONObject responseJson = new JSONObject(responseStr);
                      mRetrieveRecordingsResponseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);
                    } catch (Exception e) {
                      //Something bad happened
                      Timber.e(e, null);
                    }
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable error) {
                    mUIBus.post(new NetworkErrorEvent("Unable to retrieve Recordings.", null, notifyUserOnError, error));
                  }
                });
      }
    }
    return true;
  }

  /**
   * Fetches one recording into mLazyRetrieveRecordingResponseHandler; a reply that fails to parse
   * is only logged, while transport errors post a NetworkErrorEvent.
   */
  public void retrieveRecording(final String recordingId, final boolean notifyUserOnError) {
    try {
      final boolean isWebRTC = mSession.isCloudConnection();
      if (isWebRTC) {
        final String accessTokenUri = "/api/2.0/recording/" + recordingId;
        mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "GET", null, null, mLazyRetrieveRecordingResponseHandler);
      } else {
        getmNvrService().getRecording(recordingId)
                .subscribe(new Action1<Response>() {
                  @Override
                  public void call(Response response) {
                    try {
                      String responseStr = NetworkUtils.getResponseBodyAsString(response, false);
                      JSONObject responseJson = new JSONObject(responseStr);
                      mLazyRetrieveRecordingResponseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);
                    } catch (Exception e) {
                      //Something bad happened
                      Timber.e(e, null);
                    }
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable error) {
                    mUIBus.post(new NetworkErrorEvent("Unable to retrieve Recordings.", null, notifyUserOnError, error));
                  }
                });

      }
    } catch (Exception e) {
      Timber.e(e, null);
    }
  }

  public void deleteRecording(final Recording recording) {
    try {
      final boolean isWebRTC = mSession.isCloudConnection();
      if (isWebRTC) {
        // A new handler is built per request, so each delete has its own handler bound to that
        // recording's id.
        DeleteRecordingResponseHandler responseHandler = new DeleteRecordingResponseHandler(mContext, recording.getId());
        mWebRtcConnectionFactory.sendApiRequest("/api/2.0/recording/" + recording.getId(), "DELETE", null, null, responseHandler);
      } else {

        getmNvrService().deleteRecording(recording.getId())
                .subscribe(new Action1<Response>() {
                  @Override
                  public void call(Response response) {
                    try {
                      String responseStr = NetworkUtils.getResponseBodyAsString(response, false);
                      JSONObject responseJson = new JSONObject(responseStr);
                      DeleteRecordingResponseHandler responseHandler = new DeleteRecordingResponseHandler(mContext, recording.getId());
                      responseHandler.processResponse(response.getStatus(), response.getHeaders(), responseJson);
                    } catch (Exception e) {
                      Timber.e(e, null);
                      mUIBus.post(new NetworkErrorEvent("Unable to delete recording.", null, true, e));
                    }
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable error) {
                    mUIBus.post(new NetworkErrorEvent("Unable to delete recording.", null, true, error));
                  }
                });

      }
    } catch (Exception e) {
      Timber.e(e, "Could not delete recording.");
    }
  }

  /**
   * Cancels the download on the current transport. The HTTP thread notices the interrupt only
   * after its current read returns and the chunk is written, so cancellation is not instant; with
   * no download thread nothing happens.
   */
  public void cancelFileDownload() {

    mSession.getNvr();
    final boolean isWebRTC = mSession.isCloudConnection();

    if (isWebRTC) {
      mWebRtcConnectionFactory.cancelFileDownload();
    } else {
      if (mHttpDownloadFileThread != null) {
        mHttpDownloadFileThread.interrupt();
      }
    }
  }

  public void downloadRecording(final String recordingId, final File file) {
    try {
      final NVR nvr = mSession.getNvr();
      final boolean isWebRTC = mSession.isCloudConnection();

      if (isWebRTC) {
        // On the cloud path the factory writes to this file path; processResponse posts SUCCESS
        // without looking at status or headers, and onError posts FAILED.
        FileDownloadResponseHandler responseHandler = new FileDownloadResponseHandler(file.getAbsolutePath()) {
          @Override
          public void processResponse(int status, List<Header> headers) {
            try {
              Timber.d("File %s has been written.", file.getAbsolutePath());
              mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.SUCCESS));
            } catch (Exception e) {
              mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.FAILED));
              Timber.e(e, null);
            }
          }

          @Override
          public void onError(Throwable e) {
            mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.FAILED));
            Timber.w(e, null);
          }
        };
        final String accessTokenUri = "/api/2.0/recording/" + recordingId + "/download";
        mWebRtcConnectionFactory.sendApiRequest(accessTokenUri, "GET", null, null, responseHandler);
      } else {
        // The HTTP download runs on its own thread because execute blocks until the response
        // arrives and the body is then read to the end.
        mHttpDownloadFileThread = new Thread(new Runnable() {
          @Override
          public void run() {
            InputStream in;
            BufferedInputStream bin = null;
            BufferedOutputStream bos = null;

            long contentLength = 0;

            try {
              String url;
              // V3_1 downloads by recording id plus the target file name under download/recording,
              // while older firmware uses the recording's own download path; both start from
              // mSession.getEndpoint().
              if (nvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
                url = String.format("%s/api/2.0/download/recording/%s/%s", mSession.getEndpoint(), recordingId, file.getName());
              } else {
                url = String.format("%s/api/2.0/recording/%s/download", mSession.getEndpoint(), recordingId);
              }

              Request request = new Request.Builder().url(url).build();

              com.squareup.okhttp.Response response = nvrHttpClient.newCall(request).execute(); //We don't want to run on the UI thread.

              if (response.isSuccessful()) {

                //We need to get the 'content length' header to see the progress.
                for (String headerName : response.headers().names()) {
                  // The header name must match exactly, including case; when it is absent or
                  // unparseable, contentLength stays 0 and no IN_PROGRESS events are posted.
                  if ("Content-Length".equals(headerName)) {
                    try {
                      contentLength = Long.parseLong(response.headers().get(headerName));
                    } catch (NumberFormatException nfe) {
                      Timber.w(nfe, "Could not parse Content-Length: %s", response.headers().get(headerName));
                    }
                  }
                }

                //Setup the inputstream
                in = response.body().byteStream();
                bin = new BufferedInputStream(in);

                //Create file
                bos = new BufferedOutputStream(new FileOutputStream(file));

                byte[] byteArray = new byte[4096]; //4k copy buffer
                int current;
                int downloadSize = 0;
                boolean cancelled = false;

                while ((current = bin.read(byteArray)) != -1) {
                  bos.write(byteArray, 0, current);
                  downloadSize += current;

                  if (contentLength > 0) {
                    //Provide updates to the UI
                    double percentComplete = 1.0 * downloadSize / contentLength * 100.0;
                    mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.IN_PROGRESS, (int) percentComplete));
                  }

                  //Stop when the download has been cancelled
                  if (Thread.interrupted()) {
                    cancelled = true;
                    break;
                  }
                }

                // Cancellation reports FAILED and skips the success tracking; the finally block
                // still closes both streams.
                if (cancelled) {
                  mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.FAILED));
                  return;
                }

                Timber.d("File %s apparently has been written.", file.getAbsolutePath());
                TrackingUtil.trackUIEvent(mTracker, "ui_action", "download_recording", "success", 1L);
                mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.SUCCESS));
              } else {
                // The body of an unsuccessful response is closed so its connection is released.
                response.body().close();
                mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.FAILED));
                Timber.w("Download was not successful. ");
              }
            } catch (Exception e) {
              // Any exception, including a failed connection or a write error, is tracked as a
              // failure and reported as FAILED.
              TrackingUtil.trackUIEvent(mTracker, "ui_action", "download_recording", "failure", 1L);
              mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.FAILED));
              Timber.e(e, null);
            } finally {
              // Both streams are closed on every exit, including the cancel return; the output
              // stream goes first so buffered bytes are flushed to the file.
              if (bos != null) {
                try {
                  bos.close();
                } catch (Exception e) {
                  Timber.w(e, "Could not close file.");
                }
              }

              if (bin != null) {
                try {
                  bin.close();
                } catch (Exception e) {
                  Timber.w(e, "Could not close input stream.");
                }
              }
            }
          }
        });
        mHttpDownloadFileThread.start();
      }
    } catch (Exception e) {
      // Covers failures before the thread starts, such as reading the session, on both transports.
      mUIBus.post(new DownloadFileEvent(DownloadFileEvent.STATUS.FAILED));
      Timber.e(e, "Could not download recording.");
    }
  }

  /**
   * Primes V3.1 camera streams by requesting the HLS playlist of each connected camera.
   */
  private void primeCameraStreams() {
    //We only need to prime camera streams for V3.1 firmware.
    if (mSession.getNvr().getFirmwareVersion() != NVR.FIRMWARE_VERSION.V3_1) {
      return;
    }

    // Runs on the priming Timer thread every 5 seconds. It reads the camera list once, queues one
    // task per CONNECTED camera on the serial executor and closes the database; the tasks capture
    // only the UUID and mobile key, so they do not need the database.
    SQLiteDatabase dbRead = null;
    try {
      dbRead = mDbHelper.getReadableDatabase();
      // The mobile key is read once per round and shared by all tasks queued in it.
      final String mobileKey = mSession.getMobileKey();
      CameraDB cameraDB = new CameraDB(dbRead);
      List<Camera> cameras = cameraDB.find(true);
      for (Camera camera : cameras) {
        if (camera.getState().equals("CONNECTED")) { //Only prime 'connected' cameras.
          //V3.1 firmware. Use camera UUID.

          final String cameraId = camera.getUuid();
          Runnable task = new Runnable() {
            @Override
            public void run() {

              Long timestamp = mPrimeStreamTimestamps.get(cameraId);
              // Throttle per camera: primed at t=100000 ms, a task at t=115000 sees 100000 >=
              // 95000 and skips; at t=121000, 100000 >= 101000 fails and a new request goes out.
              // Because the timer queues tasks every 5 seconds, this check keeps each camera to
              // about one request per 20 seconds.
              if (timestamp != null && timestamp >= System.currentTimeMillis() - 20000) { //Only prime once every 20 seconds per camera.
                //Prime already requested recently. Schedule next.
                mPrimeCameraExecutor.scheduleNext();
                return;
              }
              mNvrService = getmNvrService();
              if (mNvrService != null) {
                mNvrService.getHLSPlaylist(mobileKey, cameraId).subscribe(new Action1<Response>() {
                  @Override
                  public void call(Response response) {
                    try {
                      // The body is read and discarded; only a completed read records the prime
                      // time, and scheduleNext runs in finally whether or not it succeeds.
                      NetworkUtils.getResponseBodyAsString(response, false);
                      mPrimeStreamTimestamps.put(cameraId, System.currentTimeMillis());
                    } catch (Exception e) {
                      Timber.e(e, null);
                    } finally {
                      mPrimeCameraExecutor.scheduleNext();
                    }
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                    // A message of exactly timeout only changes the log line; both cases clear the
                    // timestamp and move the queue on.
                    if ("timeout".equals(throwable.getMessage())) {
                      Timber.e("timeout priming stream for camera %s", cameraId);
                    } else {
                      Timber.e(throwable, "unable to prime camera stream for camera %s", cameraId);
                    }

                    mPrimeStreamTimestamps.remove(cameraId); //timestamp not applied, retry as soon as possible.
                    mPrimeCameraExecutor.scheduleNext();
                  }
                });
              } else {
                Timber.w("NVR Service is null. Skipping camera prime request.");

                //Clear timestamp, retry as soon as possible.
                try {
                  mPrimeStreamTimestamps.remove(cameraId);
                  mPrimeCameraExecutor.scheduleNext();
                } catch (Exception e) {
                  Timber.e(e, null);
                }
              }
            }
          };
          mPrimeCameraExecutor.execute(task);
        }
      }
    } catch (Exception e) {
      Timber.e(e, "Unable to prime camera streams.");
    } finally {
      // The database is closed right after queuing, on success or failure.
      UniFiDatabaseHelper.close(dbRead);
    }
  }

  /**
   * Returns the injected service when present. Otherwise it sets the application's production flag
   * and pulls an NVRService from the object graph of the application context, which must implement
   * ObjectGraphProvider or the cast throws. The result is not stored here; some callers assign it
   * to mNvrService.
   */
  private NVRService getmNvrService() {
    NVRService nvrService = mNvrService;
    if (nvrService == null) {
      UnifiVideoApplication.from(mContext).setIsProduction(true);
      ObjectGraphProvider objectGraphProvider = ((ObjectGraphProvider) mContext.getApplicationContext());
      nvrService = objectGraphProvider.getObjectGraph().get(NVRService.class);
    }
    return nvrService;
  }

  private List<String> getCameraFilters(RecordingFilter recordingFilter, List<Camera> defaultCameras, boolean isV31) {
    List<Camera> cameras;
    List<String> cameraIds = new ArrayList<>();

    // An explicit camera selection in the filter wins; otherwise every camera in defaultCameras is
    // used. With both empty the result is empty and no camera constraint is sent. For a selection
    // of two cameras with isV31 true, the list holds their two UUIDs.
    if (recordingFilter.getCameras().size() > 0) {
      //A specific set of cameras has been selected to filter on.
      cameras = recordingFilter.getCameras();
      for (Camera camera : cameras) {
        if (isV31) {
          cameraIds.add(camera.getUuid());
        } else {
          cameraIds.add(camera.getId());
        }
      }
    } else {
      //No specific cameras selected; filter on the given cameras.
      cameras = defaultCameras;
      for (Camera camera : cameras) {
        if (isV31) {
          cameraIds.add(camera.getUuid());
        } else {
          cameraIds.add(camera.getId());
        }
      }
    }

    return cameraIds;
  }

  private List<String> getRecordingModeFilter(NVR nvr, RecordingFilter recordingFilter) {
    List<String> recordingModes = new ArrayList<>();
    // Each selected mode adds one name in the firmware's spelling: with both selected, V3_1 gives
    // fullTime and motion, older firmware fullTimeRecording and motionRecording.
    if (recordingFilter.isFullTimeRecord()) {
      if (nvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
        recordingModes.add("fullTime");
      } else {
        recordingModes.add("fullTimeRecording");
      }
    }

    if (recordingFilter.isMotionRecord()) {
      if (nvr.getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
        recordingModes.add("motion");
      } else {
        recordingModes.add("motionRecording");
      }
    }
    return recordingModes;
  }
}
