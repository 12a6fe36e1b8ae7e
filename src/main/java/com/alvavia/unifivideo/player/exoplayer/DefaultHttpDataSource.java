package com.alvavia.unifivideo.player.exoplayer;

import android.content.Context;

import com.google.android.exoplayer.upstream.HttpDataSource;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.ObjectGraphProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import timber.log.Timber;

/**
 * Reads HTTP(S) resources of the recorder for the HLS player, one open resource at a time. HTTPS
 * uses the app's SSLContext when there is one (a recorder with a self-signed certificate), with
 * the same non-verifying host name check as the app's other recorder clients. A status outside 2xx
 * is reported as InvalidResponseCodeException, any other failure as HttpDataSourceException.
 */
public class DefaultHttpDataSource implements HttpDataSource {

    private static final int CONNECT_TIMEOUT_MILLIS = 8000;
    private static final int READ_TIMEOUT_MILLIS = 8000;

    @Inject
    SSLContext mSslContext;

    private final String mUserAgent;
    private HttpURLConnection mConnection;
    private InputStream mInputStream;
    private String mUrl;

    public DefaultHttpDataSource(Context context, String userAgent) {
        mUserAgent = userAgent;
        ((ObjectGraphProvider) context.getApplicationContext()).inject(this);
    }

    /**
     * Opens url with a GET and returns the content length, or -1 when the server does not say.
     */
    public long open(String url) throws HttpDataSourceException {
        mUrl = url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection && mSslContext != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(mSslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(NetworkUtils.getNonVerifyingHostnameVerifier());
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", mUserAgent);
            mConnection = connection;
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                close();
                throw new InvalidResponseCodeException(responseCode, url);
            }
            mInputStream = connection.getInputStream();
            return connection.getContentLength();
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            close();
            throw new HttpDataSourceException(e, url);
        }
    }

    /**
     * Returns the number of bytes read, or -1 at the end of the resource.
     */
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        try {
            return mInputStream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, mUrl);
        }
    }

    public void close() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                Timber.d(e, "Closing %s", mUrl);
            }
            mInputStream = null;
        }
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
