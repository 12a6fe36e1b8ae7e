/*
 * Picasso request handler that fetches images for ubntunificloud URIs over the WebRTC API
 * connection. The URI path, prefixed with /api, is sent with its query as a GET, and the callback
 * decodes a 200 response into a Bitmap. The calling thread blocks on a latch until a callback
 * fires or 15 seconds pass. load makes up to three attempts and returns null if none gives a
 * bitmap.
 */
package com.alvavia.unifivideo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.client.Header;

import timber.log.Timber;

public class ImageContentProvider extends RequestHandler {

    public static final String UNIFI_CLOUD_SCHEME = "ubntunificloud";

    UBNTWebRTCConnectionFactory mUBNTWebRTCConnectionFactory;
    com.squareup.picasso.LruCache mLruCache;

    public ImageContentProvider(UBNTWebRTCConnectionFactory ubntWebRTCConnectionFactory,
            com.squareup.picasso.LruCache lruCache) {
        mUBNTWebRTCConnectionFactory = ubntWebRTCConnectionFactory;
        mLruCache = lruCache;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // The scheme must match exactly; String.equals is case-sensitive.
        return UNIFI_CLOUD_SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // Try loading 3 times
        Result result = null;
        for (int x = 0; x < 3; x++) {
            result = loadFromRequest(request, networkPolicy);
            if (result != null)
                return result;
            // Checked between attempts so an interrupt set by processWebRTCRequest stops the
            // retries with an InterruptedIOException.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Image load interrupted");
        }

        return result;
    }

    private Result loadFromRequest(Request request, int networkPolicy) {
        // The URI path gets an /api prefix, e.g. path "/snapshot" is sent as "/api/snapshot".
        String mjpegURLPath = "/api" + request.uri.getPath();
        String mjpegQueryString = "?" + request.uri.getQuery();

        // Request from remote
        Bitmap bitmap = processWebRTCRequest(request.uri.toString(), mjpegURLPath, mjpegQueryString);
        if (bitmap != null) {
            return new Result(bitmap, Picasso.LoadedFrom.NETWORK);
        } else {
            return null;
        }

    }

    private Bitmap processWebRTCRequest(final String mapKey, final String mjpegPath, final String mjpegQueryString) {
        final CountDownLatch startSignal = new CountDownLatch(1);
        // A one-element array lets the anonymous callback pass the bitmap back; either callback
        // releases the single-count latch.
        final Bitmap[] bitmap = new Bitmap[1];
        mUBNTWebRTCConnectionFactory.sendApiRequest(mjpegPath, "GET", mjpegQueryString, null,
                new BinaryResponseHandler() {
                    @Override
                    public void processResponse(int statusCode, List<Header> headers, byte[] responseBytes) {
                        if (statusCode == 200) {
                            // decodeByteArray returns null for bytes it cannot decode; that
                            // result, like a non-200 status, leaves the slot null, and load
                            // retries.
                            Bitmap b = BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length);
                            bitmap[0] = b;
                        }

                        startSignal.countDown();
                    }

                    @Override
                    public void onError(Throwable error) {
                        Timber.e(error, "Failed to download image");
                        startSignal.countDown();
                    }
                });

        try {
            // The timeout result is ignored; bitmap[0] is read as it stands, which is null if no
            // callback has stored one.
            startSignal.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Timber.e(e, "Timeup waiting for image to return");
            // Restores the interrupt flag so load's isInterrupted check sees it and stops
            // retrying.
            Thread.currentThread().interrupt();
        }

        return bitmap[0];
    }
}
