package com.alvavia.ssolib.net;

import java.util.List;
import java.util.Map;

/**
 * Outcome of one HTTP request: status, headers and body, or the exception that stopped it.
 */
public interface UbiquitiHttpResponse {

    public int getResponseCode();
    /**
     * The HTTP status message, not the body.
     */
    public String getResponseString();
    public String getResponseContent();
    /**
     * The "error" field of a JSON body, if any.
     */
    public String getErrorMessage();
    public boolean hasException();
    public Exception getException();
    public Map<String, List<String>> getHeaderFields();
}
