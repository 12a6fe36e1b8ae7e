package com.alvavia.unifivideo.net;

import android.content.Context;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import javax.inject.Inject;
import javax.inject.Named;

import timber.log.Timber;

/**
 * The signalling websocket of the device service, used to exchange SDP with a controller reached
 * through the cloud. It is opened on the device service endpoint with the SSO cookie, the same way
 * DeviceService is called. One instance serves one connection attempt.
 */
public class CloudWebsocket {

    public static final String WEBSOCKET_PATH = "/api/airos/v1/ufv/ws";

    public interface CloudWebsocketCallback {
        void success();
        void failure();
    }

    @Inject
    Session mSession;

    @Inject
    @Named("DEVICE_SERVICE_URL")
    String mDevicesEndpoint;

    private WebSocket mWebSocket;
    private boolean mStopped;

    public CloudWebsocket(Context context) {
        ObjectGraphProvider app = (ObjectGraphProvider) context.getApplicationContext();
        app.getObjectGraph().inject(this);
    }

    /**
     * Connects asynchronously. Text frames go to stringCallback, which is set before success() is
     * called, so a reply to what success() sends cannot be missed. failure() is called when the
     * socket cannot be opened. Neither is called once stopWebsocketService has run.
     */
    public void startWebsocketService(final CloudWebsocketCallback callback, final WebSocket.StringCallback stringCallback) {
        AsyncHttpGet request = new AsyncHttpGet(mDevicesEndpoint + WEBSOCKET_PATH);
        String ssoToken = mSession.getSsoAuthenticationToken();
        if (ssoToken != null) {
            request.addHeader("Cookie", Constants.UBIC_AUTH + "=" + ssoToken);
        }
        Timber.d("Opening cloud websocket %s", mDevicesEndpoint + WEBSOCKET_PATH);
        AsyncHttpClient.getDefaultInstance().websocket(request, null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, final WebSocket webSocket) {
                synchronized (CloudWebsocket.this) {
                    if (mStopped) {
                        if (webSocket != null) {
                            webSocket.close();
                        }
                        return;
                    }
                    if (ex == null) {
                        mWebSocket = webSocket;
                    }
                }
                if (ex != null) {
                    Timber.w(ex, "Could not open the cloud websocket.");
                    synchronized (CloudWebsocket.this) {
                        if (!mStopped) {
                            callback.failure();
                        }
                    }
                    return;
                }
                webSocket.setStringCallback(stringCallback);
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        Timber.d(ex, "Cloud websocket closed.");
                        synchronized (CloudWebsocket.this) {
                            if (mWebSocket == webSocket) {
                                mWebSocket = null;
                            }
                        }
                    }
                });
                Timber.d("cloud websocket now exists");
                synchronized (CloudWebsocket.this) {
                    if (mStopped) {
                        return;
                    }
                    callback.success();
                }
            }
        });
    }

    public synchronized boolean websocketExists() {
        return mWebSocket != null;
    }

    public void send(String message) {
        WebSocket webSocket;
        synchronized (this) {
            webSocket = mWebSocket;
        }
        webSocket.send(message);
    }

    /**
     * The socket is closed outside the lock, so its closed callback cannot wait on this object.
     */
    public void stopWebsocketService() {
        WebSocket webSocket;
        synchronized (this) {
            mStopped = true;
            webSocket = mWebSocket;
            mWebSocket = null;
        }
        if (webSocket != null) {
            webSocket.close();
        }
    }
}
