/*
 * Builds and runs HttpURLConnection requests through a fluent builder and wraps the outcome in a
 * response object. The factory hands out a fresh builder on each call, seeded with its optional
 * SSLSocketFactory. The builder keeps settings in fields, and buildRequest copies the non-null
 * ones onto a newly opened connection. executeRequest then connects, writes a body when output is
 * enabled, reads status, headers and body into a response, and disconnects, returning any
 * Exception inside the response instead of throwing it. The asynchronous variant runs the same
 * path on the TaskExecutioner's network thread and hands the result to a ResponseHandler.
 */
package com.alvavia.ssolib.net;

import android.text.TextUtils;

import com.alvavia.ssolib.TaskExecutioner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UbiquitiApiConnectionFactory implements UbiquitiApiConnectionFactoryBuilder {
    public static final String LOG_TAG = UbiquitiApiConnectionFactory.class.getName();

    /**
     * Null with the no-argument constructor; buildRequest only installs a factory when it is
     * non-null, so the connection's default is kept otherwise.
     */
    SSLSocketFactory mSSLSocketFactory;

    /**
     * A new builder per call keeps URL, headers and body from one request out of the next.
     */
    @Override
    public UbiquitiHttpURLConnectionBuilder getNewUbiquitiHttpURLConnectionBuilder() {
        BaseUbiquitiHttpURLConnectionBuilder builder = new BaseUbiquitiHttpURLConnectionBuilder();
        builder.setSSLSocketFactory(mSSLSocketFactory);
        return builder;
    }

    public UbiquitiApiConnectionFactory() {

    }

    public UbiquitiApiConnectionFactory(SSLSocketFactory ssf) {
        mSSLSocketFactory = ssf;
    }

    /**
     * Defaults are a 20000 ms connect and read timeout, GET, input enabled and caches off; a field
     * left null is not applied, so HttpURLConnection keeps its own default for it.
     */
    public static class BaseUbiquitiHttpURLConnectionBuilder implements UbiquitiHttpURLConnectionBuilder {
        String mURL ;
        Integer mConnectTimeout = 20000;
        Integer mReadTimeout = 20000;
        String mRequestMethod = "GET";
        Boolean mDoInput = Boolean.TRUE;
        /**
         * While null or false, setDoOutput is not forced on and no body is written even if content
         * was set.
         */
        Boolean mDoOutput = null;
        Boolean mUsesCaches = false;
        Integer mChunkedStreamingSize = null;
        Integer mSetFixLengthStreamingMode = null ;
        /**
         * One value per header name: adding the same key again replaces the earlier value, and
         * iteration order is not the order of the calls.
         */
        HashMap<String, String> mRequestProperties = new HashMap<>();
        String mOutputContent = null;
        /**
         * Sent only when no string content is set, because executeRequest checks the string first.
         */
        byte[] mByteArrayContent = null;
        SSLSocketFactory mSSLSocketFactory;
        HostnameVerifier mHostnameVerifier = null;

        /** Sets the URL for the HttpURLConnection */
        @Override
        public UbiquitiHttpURLConnectionBuilder setURL(String url) {
            this.mURL = url;
            return this;
        };

        /** @deprecated replaced with setConnectTimeOut() */
        @Override
        @Deprecated
        public UbiquitiHttpURLConnectionBuilder setTimeOut(int timeOut) {
            return setConnectTimeOut(timeOut);
        }

        /** Sets java.net.URLConnection.setConnectTimeout */
        @Override
        public UbiquitiHttpURLConnectionBuilder setConnectTimeOut(int connectTimeOut) {
            // Milliseconds, as URLConnection takes them; 0 means wait indefinitely.
            this.mConnectTimeout = connectTimeOut;
            return this;
        };

        /** Sets java.net.URLConnection.setReadTimeout */
        @Override
        public UbiquitiHttpURLConnectionBuilder setReadTimeOut(int readTimeOut) {
            this.mReadTimeout = readTimeOut;
            return this;
        };

        /** This is the HTTP request method. Valid arguments are GET, POST, etc.
         * See {@link java.net.HttpURLConnection#setRequestMethod} */
        @Override
        public UbiquitiHttpURLConnectionBuilder setRequestType(String requestMethod) {
            this.mRequestMethod = requestMethod;
            return this;
        };

        /** See java.net.URLConnection.setDoInput */
        @Override
        public UbiquitiHttpURLConnectionBuilder setDoInput(Boolean doInput) {
            this.mDoInput = doInput;
            return this;
        };

        /** See java.net.URLConnection.setDoOutput */
        @Override
        public UbiquitiHttpURLConnectionBuilder setDoOutput(Boolean doOutput) {
            this.mDoOutput = doOutput;
            return this;
        };

        /** See java.net.URLConnection.setUseCaches */
        @Override
        public UbiquitiHttpURLConnectionBuilder setUseCaches(Boolean useCaches) {
            this.mUsesCaches = useCaches;
            return this;
        };

        /** See java.net.URLConnection.addRequestProperty */
        @Override
        public UbiquitiHttpURLConnectionBuilder addRequestProperty(String key, String value) {
            mRequestProperties.put(key, value);
            return this;
        };

        /** See {@link java.net.HttpURLConnection#setFixedLengthStreamingMode} */
        @Override
        public UbiquitiHttpURLConnectionBuilder setFixedLengthStreamingMode(Integer fixedLengthStreamingMode) {
            this.mSetFixLengthStreamingMode= fixedLengthStreamingMode;
            return this;
        };

        /** See {@link javax.net.ssl.HostnameVerifier} */
        @Override
        public UbiquitiHttpURLConnectionBuilder setHostnameVerifier(HostnameVerifier nameVerifier) {
            this.mHostnameVerifier = nameVerifier;
            return this;
        };

        /** See java.net.URLConnection.getOutputStream */
        @Override
        public UbiquitiHttpURLConnectionBuilder setContent(byte[] content) {
            // Ignored when string content is also set.
            this.mByteArrayContent = content;
            return this;
        }

        /** See java.net.URLConnection.getOutputStream */
        @Override
        public UbiquitiHttpURLConnectionBuilder setContent(String outputContent) {
            // Takes precedence over byte content in executeRequest.
            this.mOutputContent = outputContent;
            return this;
        };

        /** See java.net.URLConnection.getOutputStream */
        @Override
        public UbiquitiHttpURLConnectionBuilder setContent( JSONObject jsonObject ){
            // Stores the object's text form, so later changes to the JSONObject are not sent; a
            // null argument throws NullPointerException.
            setContent(jsonObject.toString());
            return this;
        }

        /** See {@link java.net.HttpURLConnection#setChunkedStreamingMode} */
        @Override
        public UbiquitiHttpURLConnectionBuilder setChunkedStreaming(Integer chunkedStreamingSize) {
            this.mChunkedStreamingSize = chunkedStreamingSize;
            return this;
        };

        /**
         * Replaces, for this builder only, the factory's SSLSocketFactory.
         */
        @Override
        public UbiquitiHttpURLConnectionBuilder setSSLSocketFactory(SSLSocketFactory ssf) {
            this.mSSLSocketFactory = ssf;
            return this;
        }

        @Override
        public String getStringContent() {
            return mOutputContent;
        }

        /**
         *
         * @return HttpURLConnection
         */
        @Override
        public HttpURLConnection buildRequest() throws Exception {
            // Each call opens a new, unconnected connection, because settings such as the request
            // method and streaming mode can only be changed before connecting; a non-HTTP URL
            // fails the cast with ClassCastException.
            URL urlObject = new URL(mURL);
            HttpURLConnection c = (HttpURLConnection) urlObject.openConnection();
            c.setRequestMethod( mRequestMethod );

            // The socket factory and hostname verifier apply only to HTTPS connections and are
            // silently skipped for plain HTTP.
            if (c instanceof HttpsURLConnection && mSSLSocketFactory != null)
                ((HttpsURLConnection) c).setSSLSocketFactory(mSSLSocketFactory);

            if (c instanceof HttpsURLConnection && mHostnameVerifier != null)
                ((HttpsURLConnection) c).setHostnameVerifier(mHostnameVerifier);

            if(mConnectTimeout != null)
                c.setConnectTimeout(mConnectTimeout);

            if(mReadTimeout != null)
                c.setReadTimeout(mReadTimeout);

            if(mDoInput != null)
                c.setDoInput(mDoInput);

            if(mDoOutput != null)
                c.setDoOutput(mDoOutput);

            if(mUsesCaches != null)
                c.setUseCaches(mUsesCaches);

            for( Map.Entry<String, String> entry: mRequestProperties.entrySet())
                c.addRequestProperty(entry.getKey(), entry.getValue());

            // If both chunked and fixed-length sizes are set, HttpURLConnection rejects the second
            // mode with IllegalStateException, which executeRequest turns into an error response.
            if(mChunkedStreamingSize != null)
                c.setChunkedStreamingMode(mChunkedStreamingSize);

            if( mSetFixLengthStreamingMode != null )
                c.setFixedLengthStreamingMode( mSetFixLengthStreamingMode);

            return c;
        }

        @Override
        public UbiquitiHttpResponse executeRequest() {

            // Declared outside the try so the finally block can disconnect even when building or
            // writing fails.
            HttpURLConnection c = null;
            UbiquitiHttpResponseImpl response;
            try {
                c = buildRequest();
                c.connect();

                // Comparing with == true unboxes the Boolean after the null check; if neither
                // string nor byte content is set, an empty body is sent.
                if (mDoOutput != null && mDoOutput == true ){
                    OutputStream out = c.getOutputStream();

                    if(mOutputContent != null){
                        // OutputStreamWriter without a charset encodes with the platform default
                        // charset.
                        OutputStreamWriter writer = new OutputStreamWriter(out);
                        writer.write(mOutputContent);
                        writer.flush();
                    }else if(mByteArrayContent != null) {
                        out.write(mByteArrayContent);
                        out.flush();
                    }
                }

                // The response reads status, headers and the whole body here, before the finally
                // block disconnects.
                response = new UbiquitiHttpResponseImpl(c);
            }catch (Exception e) {
                Timber.e(e, e.getMessage());
                // When the exception has no message it is replaced by a private UnknownException,
                // so callers see that type instead of the original.
                response = (e.getMessage() == null)
                        ? new UbiquitiHttpResponseImpl(new UnknownException())
                        : new UbiquitiHttpResponseImpl(e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }

            return response;
        }

        @Override
        public void executeRequest(TaskExecutioner taskExecutioner, final ResponseHandler responseHandler) {
            taskExecutioner.executeOnNetworkThread(new Runnable() {
                @Override
                public void run() {
                    UbiquitiHttpResponse response = executeRequest();
                    responseHandler.onResponse(response);
                }
            });
        }

        private static class UnknownException extends Exception {
            private static final long serialVersionUID = 1L;
        }
    }

    /**
     * Holds either a finished HTTP exchange or an exception; in the exception case the code is 0
     * and the other fields stay null.
     */
    public static class UbiquitiHttpResponseImpl implements UbiquitiHttpResponse {

        int mResponseCode;
        String mResponseMessage;
        String mResponseContent;
        Exception mException;
        Map<String, List<String>> mHeaderFields;

        public UbiquitiHttpResponseImpl(Exception exception) {
            this.mException = exception;
        }

        /**
         * Reads everything eagerly so the object stays usable after disconnect. An IOException is
         * logged and rethrown, which executeRequest turns into an exception response; any other
         * exception is only logged, leaving the fields read so far.
         */
        public UbiquitiHttpResponseImpl(HttpURLConnection c) throws IOException {
            InputStream inputStream = null;
            try {
                mResponseContent = null;
                mResponseCode = c.getResponseCode();
                mResponseMessage = c.getResponseMessage();
                mHeaderFields = c.getHeaderFields();

                inputStream = getInputStreamFromConnection(c);
                if (inputStream != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String inputLine = br.readLine();
                    // Lines are joined without separators, so a body of a, newline, b becomes ab;
                    // an empty stream yields an empty string, not null.
                    StringBuilder sb = new StringBuilder(inputLine == null ? "" : inputLine);

                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    mResponseContent = sb.toString();
                } else {
                    mResponseContent = null;
                }
            } catch(IOException ex) {
                Timber.w(ex, ex.getMessage());
                throw ex;
            } catch(Exception ex2) {
                Timber.w(ex2, ex2.getMessage());
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
        }

        /**
         * Lets callers assemble a response directly, with every field supplied.
         */
        public UbiquitiHttpResponseImpl(int responseCode, String responseMessage, String responseContent, Exception exception, Map<String, List<String>> headerFields) {
            this.mResponseCode = responseCode;
            this.mResponseMessage = responseMessage;
            this.mResponseContent = responseContent;
            this.mException = exception;
            this.mHeaderFields = headerFields;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "mResponseCode=" + mResponseCode +
                    ", mResponseMessage='" + mResponseMessage + '\'' +
                    ", mResponseContent='" + mResponseContent + '\'' +
                    ", mException=" + mException +
                    ", mHeaderFields=" + mHeaderFields +
                    '}';
        }

        @Override
        public int getResponseCode() {
            return mResponseCode;
        }

        /**
         * Returns the HTTP status message, such as OK, not the body.
         */
        @Override
        public String getResponseString() {
            return mResponseMessage;
        }

        @Override
        public String getResponseContent() {
            return mResponseContent;
        }

        /**
         * Parses the body as a JSON object and returns its error value, so a body of
         * {"error":"bad"} gives bad; optString gives an empty string when the key is missing, and
         * the result is null when the body is empty or not a JSON object.
         */
        @Override
        public String getErrorMessage() {
            String retMessage = null;

            if (!TextUtils.isEmpty(mResponseContent)) {
                try {
                    JSONObject jsonMessage = new JSONObject(mResponseContent);
                    retMessage = jsonMessage.optString("error");
                } catch (JSONException ex) {
                    Timber.w(ex, ex.getMessage());
                }
            }

            return retMessage;
        }

        @Override
        public boolean hasException() {
            return mException != null;
        }

        @Override
        public Exception getException() {
            return mException;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return mHeaderFields;
        }

        /**
         * Status 400 and above is read from the error stream because getInputStream throws for
         * such codes; if reading the code fails, it falls back to the error stream, and returns
         * null if that also fails.
         */
        private InputStream getInputStreamFromConnection(HttpURLConnection c) {
            InputStream ret;
            try {

                // getErrorStream can return null when there is no error body, which the caller
                // handles by storing null content.
                if (c.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    ret = c.getErrorStream();
                } else {
                    ret = c.getInputStream();
                }

            } catch (IOException ex) {
                Timber.w(ex, ex.getMessage());

                try {
                    ret = c.getErrorStream();
                } catch (Exception ex2) {
                    Timber.w(ex2, ex2.getMessage());
                    ret = null;
                }
            }
            return ret;
        }
    }
}
