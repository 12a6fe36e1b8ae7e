/*
 * Opens a websocket to a named NVR video stream and keeps it alive with periodic pings. The
 * constructor pulls Session and SSLContext from the application's object graph.
 * startWebsocketService then derives the stream URL from the session endpoint, adds the session
 * cookie, blocks until the socket opens and wires in the caller's data and close callbacks.
 * stopWebsocketService cancels the ping timer and closes the socket, after which a new start can
 * reconnect.
 */
package com.alvavia.unifivideo.net.thread;

import android.content.Context;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.spdy.SpdyMiddleware;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import timber.log.Timber;

/**
 * Websocket streaming protocol with the NVR.
 */
public class NVRVideoWebsocketThread {

    public static final String LOG_TAG = NVRVideoWebsocketThread.class.getSimpleName();

    /**
     * The first ping goes out 2 s after the timer starts and then every 5 s; both values are read
     * when the timer is scheduled.
     */
    protected static long PING_DELAY = 2000;
    protected static long PING_SLEEP_PERIOD = 5 * 1000;
    protected Timer pingTimer = null;
    private WebSocket mWebSocket;

    @Inject
    Session mSession;

    @Inject
    SSLContext mSslContext;

    private String mStreamName;

    /**
     * Create the websocket thread using the streamName to connect to.
     */
    public NVRVideoWebsocketThread(Context context, String streamName) {
        mStreamName = streamName;
        // The application context must implement ObjectGraphProvider or this cast throws, and
        // injection must happen here because every start reads mSession and mSslContext.
        ObjectGraphProvider app = (ObjectGraphProvider) context.getApplicationContext();
        app.getObjectGraph().inject(this);
    }

    /**
     * @param dataCallback   - Callback for when data is received and available.
     * @param closedCallback - Callback for when the websocket closes and ends.
     */
    public void startWebsocketService(DataCallback dataCallback, CompletedCallback closedCallback) {
        // A call made while the socket is open returns at once, so the callbacks passed in that
        // call are never installed.
        if (mWebSocket != null && mWebSocket.isOpen()) {
            Timber.i("Websocket is already open.");
            return;
        }

        try {
            String endpoint = mSession.getEndpoint();

            URI uri = new URI(endpoint);
            if ("http".equals(uri.getScheme())) {
                endpoint = "http://" + uri.getHost() + ":" + "7445";
            }

            if ("https".equals(uri.getScheme())) {
                endpoint = "https://" + uri.getHost() + ":" + "7446";
            }

            // Add the stream name to the url.
            endpoint += "/" + mStreamName;
            Timber.d("url: " + endpoint);
            final String endPointFinal = endpoint;

            AsyncHttpGet wsGet = new AsyncHttpGet(endPointFinal);

            final String cookieVal = Constants.JSESSION_ID + "=" + mSession.getNvrSessionId();
            wsGet.addHeader("Cookie", cookieVal);
            AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

            // These SSL settings go onto the shared default client, so they affect every
            // connection it makes, not just this socket.
            if (mSslContext != null) {
                SpdyMiddleware sslSocketMiddleware = client.getSSLSocketMiddleware();
                sslSocketMiddleware.setSSLContext(mSslContext);
                sslSocketMiddleware.setTrustManagers(NetworkUtils.getNonVerifyingTrustManagers());
                sslSocketMiddleware.setHostnameVerifier(NetworkUtils.getNonVerifyingHostnameVerifier());
            }

            Future<WebSocket> wsFuture = client.websocket(wsGet, "websocket", new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    if (ex != null) {
                        Timber.e(ex, "%s", ex.getMessage());
                        return;
                    }
                    Timber.d("EMS WebSocket opened.");
                }
            });
            // Blocks the calling thread until the handshake finishes; a failed connect throws here
            // and reaches the catch, which hands the error to closedCallback.
            mWebSocket = wsFuture.get();
            mWebSocket.setDataCallback(dataCallback);
            mWebSocket.setClosedCallback(closedCallback);
            // closedCallback is registered for both close and end events, so it may run for each
            // of them.
            mWebSocket.setEndCallback(closedCallback);
            startPingTimer();
        } catch (Exception e) {
            Timber.w(e, "Could not get websocket.");
            closedCallback.onCompleted(e);
        }
    }


    public boolean websocketExists() {
        return (mWebSocket != null);
    }


    public WebSocket getWebSocket() {
        return mWebSocket;
    }

    /**
     * @see com.koushikdutta.async.http.WebSocket#ping(java.lang.String)
     */
    public void ping() {
        mWebSocket.ping("ping");
    }


    public void startPingTimer() {
        if (pingTimer == null) {
            TimerTask pingTask = new TimerTask() {
                @Override
                public void run() {
                    // Catching every Throwable keeps the Timer alive, since an uncaught one would
                    // kill the Timer thread and stop all later pings.
                    try {
                        ping();
                    } catch (Throwable e) {
                        Timber.e("ping request error", e);
                    }
                }
            };
            pingTimer = new Timer("ping-timer");
            pingTimer.schedule(pingTask, PING_DELAY, PING_SLEEP_PERIOD);
        }
    }

    public void stopWebsocketService() {
        if (pingTimer != null) {
            pingTimer.cancel();
            // Clearing the field lets the next startPingTimer create a fresh Timer, because a
            // cancelled Timer cannot be scheduled again.
            pingTimer = null;
        }

        if (mWebSocket != null) {
            // The reference is kept after closing, so websocketExists still returns true, and a
            // restart relies on isOpen() instead.
            mWebSocket.close();
        }
    }

}
