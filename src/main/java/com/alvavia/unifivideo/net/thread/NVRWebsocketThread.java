/*
 * Holds the update websocket to an NVR and passes each text message it receives to
 * NvrUpdateResponseHandler, with status 200 and an empty list. The constructor injects
 * dependencies from the application's object graph. startWebsocketService connects to the session
 * endpoint plus /ws/update with the session cookie, blocks until connected, installs the message
 * handler and starts one ping timer. Connects that fail with an unreachable host are retried from
 * the connect callback on a new thread.
 */
package com.alvavia.unifivideo.net.thread;

import android.content.Context;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.spdy.SpdyMiddleware;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Thread to handle the persistent connection with a NVR, or cloud-NVR.
 */
public class NVRWebsocketThread extends Thread {

    public static final String LOG_TAG = NVRWebsocketThread.class.getSimpleName();

    @Inject
    NvrUpdateResponseHandler mNvrUpdateResponseHandler;

    @Inject
    Session mSession;

    @Inject
    SSLContext mSslContext;

    protected static long PING_DELAY = 2000;
    protected static long PING_SLEEP_PERIOD = 5 * 1000;
    protected Timer pingTimer = null;
    /**
     * Counts retries after unreachable-host failures across the instance's lifetime; it is
     * compared with 10 before each retry and incremented once per retry.
     */
    protected int retryAttempts = 0;

    public NVRWebsocketThread(Context context) {
        ObjectGraphProvider app = (ObjectGraphProvider) context.getApplicationContext();
        app.getObjectGraph().inject(this);
    }

    private WebSocket mWebSocket;

    public void startWebsocketService() {
        if (mWebSocket != null && mWebSocket.isOpen()) {
            Timber.i("Websocket is already open.");
            return;
        }

        final String endpoint = mSession.getEndpoint();
        AsyncHttpGet wsGet = new AsyncHttpGet(endpoint + "/ws/update");

        final String cookieVal = Constants.JSESSION_ID + "=" + mSession.getNvrSessionId();
        wsGet.addHeader("Cookie", cookieVal);
        // Logs only the cookie name, which keeps the session id out of the log.
        Timber.d("Cookie: " + Constants.JSESSION_ID + "=<hidden>");
        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

        // These settings go onto the shared default client, so they affect every connection made
        // through it.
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
                    // Retry a limited number of times while the host is unreachable, on a thread of
                    // its own: this callback runs on the client's I/O thread, which the retry's
                    // wait would block.
                    if (null != ex.getMessage() && ex.getMessage().contains("EHOSTUNREACH") && retryAttempts < 10) {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                                retryAttempts++;
                                startWebsocketService();
                            }
                        }.start();
                    } else {
                        Timber.e(ex, ex.getMessage());
                    }
                }
            }
        });
        try {
            // Blocks until the connect completes; on failure get() throws and the warning below is
            // logged, alongside any retry the callback started.
            mWebSocket = wsFuture.get();
            mWebSocket.setStringCallback(new WebSocket.StringCallback() {
                public void onStringAvailable(String s) {
                    try {
                        Timber.d("String callback from websocket: " + s);
                        JSONObject data = new JSONObject(s);
                        // Each message is parsed as a JSON object; text that is not valid JSON
                        // throws and is logged, so one bad message does not stop later ones.
                        mNvrUpdateResponseHandler.processResponse(HttpURLConnection.HTTP_OK,
                                new ArrayList<>(),
                                data);
                    } catch (Exception e) {
                        Timber.e(e, null);
                    }
                }
            });
            Timber.d("cloud websocket now exists");

            // Only one timer runs per instance, and stop resets the field so a later start
            // schedules a fresh timer.
            if (pingTimer == null) {
                TimerTask pingTask = new TimerTask() {
                    @Override
                    public void run() {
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

        } catch (Exception e) {
            Timber.w(e, "Could not create nvr websocket.");
        }
    }

    public boolean websocketExists() {
        return (mWebSocket != null);
    }

    /**
     * @see com.koushikdutta.async.http.WebSocket#ping(java.lang.String)
     */
    public void ping() {
        // Throws a NullPointerException if no socket has been obtained yet.
        mWebSocket.ping("ping");
    }

    public void stopWebsocketService() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }

        if (mWebSocket != null) {
            // mWebSocket keeps its reference, so websocketExists returns true after stopping, and
            // startWebsocketService checks isOpen() to decide whether to reconnect.
            mWebSocket.close();
        }
    }
}
