/*
 * Contract for a fluent HTTP request builder: each setter returns the builder so calls chain, and
 * the request is then built or run. buildRequest yields a configured connection and may throw,
 * while executeRequest declares no checked exception and must report failures inside its
 * UbiquitiHttpResponse. The two-argument executeRequest hands the same result to a ResponseHandler
 * through a TaskExecutioner.
 */
package com.alvavia.ssolib.net;

import com.alvavia.ssolib.TaskExecutioner;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public interface UbiquitiHttpURLConnectionBuilder {

    /**
     * Every setter returns a builder so configuration can be chained before building.
     */
    public UbiquitiHttpURLConnectionBuilder setURL(String url);
    /**
     * @deprecated replaced with setConnectTimeOut()
     */
    @Deprecated
    public UbiquitiHttpURLConnectionBuilder setTimeOut(int timeOut);
    public UbiquitiHttpURLConnectionBuilder setConnectTimeOut(int connectTimeOut);
    public UbiquitiHttpURLConnectionBuilder setReadTimeOut(int readTimeOut);
    public UbiquitiHttpURLConnectionBuilder setRequestType(String requestMethod);
    public UbiquitiHttpURLConnectionBuilder setDoInput(Boolean doInput);
    public UbiquitiHttpURLConnectionBuilder setDoOutput(Boolean doOutput);
    public UbiquitiHttpURLConnectionBuilder setUseCaches(Boolean useCaches);
    public UbiquitiHttpURLConnectionBuilder addRequestProperty(String key, String value);
    public UbiquitiHttpURLConnectionBuilder setFixedLengthStreamingMode(Integer fixedLengthStreamingMode);
    public UbiquitiHttpURLConnectionBuilder setHostnameVerifier(HostnameVerifier hostnameVerifier);
    public UbiquitiHttpURLConnectionBuilder setContent(byte[] content);
    public UbiquitiHttpURLConnectionBuilder setContent(String content);
    public UbiquitiHttpURLConnectionBuilder setContent(JSONObject jsonObject);
    public UbiquitiHttpURLConnectionBuilder setChunkedStreaming(Integer chunkedStreamingSize);
    public UbiquitiHttpURLConnectionBuilder setSSLSocketFactory(SSLSocketFactory ssl);
    /**
     * Gives back the text body that was set, for callers that need to inspect it.
     */
    public String getStringContent();
    /**
     * Returns a configured connection without connecting it, so the caller still controls connect
     * and I/O.
     */
    public HttpURLConnection buildRequest() throws Exception;
    /**
     * Synchronous; failures come back inside the returned response.
     */
    public UbiquitiHttpResponse executeRequest();
    /**
     * Asynchronous; the result goes to the handler rather than being returned.
     */
    public void executeRequest(TaskExecutioner taskExecutioner, ResponseHandler handler);
}
