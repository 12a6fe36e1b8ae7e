/*
 * Shared base for API clients: it runs prepared HTTP requests on a TaskExecutioner and turns each
 * response into a callback result. A response handler first sends transport exceptions and status
 * codes of 400 or above to the callback as a UbiquitiException. It then parses the body as a JSON
 * object or array and builds models through each model class's public JSONObject constructor. Each
 * outcome is handed back through the executioner together with the Handler the caller captured.
 * The single-item handler also records the auth cookie, which getAuthCookie() exposes.
 */
package com.alvavia.ssolib;

import android.os.Handler;
import android.text.TextUtils;

import com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback;
import com.alvavia.ssolib.net.ResponseHandler;
import com.alvavia.ssolib.net.UbiquitiApiConnectionFactoryBuilder;
import com.alvavia.ssolib.net.UbiquitiHttpResponse;
import com.alvavia.ssolib.net.UbiquitiHttpURLConnectionBuilder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class BaseApi {

    UbiquitiApiConnectionFactoryBuilder mApiConnectionFactoryBuilder;
    /**
     * Holds only the part of the UBIC_AUTH Set-Cookie value before the first semicolon, e.g.
     * "UBIC_AUTH=abc; Path=/" is stored as "UBIC_AUTH=abc". Only the single-item handler writes
     * it, and a response without that cookie keeps the earlier value.
     */
    String mAuthCookie;
    String mBaseUrl;
    TaskExecutioner mTaskExecutioner;

    /**
     * Different types of API environments
     */
    public enum ENVIRONMENT {
        PRODUCTION,
        STAGING,
        CUSTOM
    }

    public BaseApi(String baseUrl, TaskExecutioner taskExecutioner, UbiquitiApiConnectionFactoryBuilder apiConnectionFactoryBuilder) {
        mBaseUrl = baseUrl;
        mTaskExecutioner = taskExecutioner;
        mApiConnectionFactoryBuilder = apiConnectionFactoryBuilder;
    }

    /**
     * Returns true once an error has already been sent to the callback, so the caller must stop.
     * The order matters: a transport exception wins over any status, and 401 is tested before the
     * general 400-and-above branch. For example, a 404 with no error message yields BAD_REQUEST
     * with "Bad Request". Codes below 400, including redirects, return false.
     */
    public boolean handleErrorCases(UbiquitiHttpResponse response, Handler currentHandler, SimpleUbiquitiCallback callback) {
        if (response.hasException()) {
            sendSimpleComplete(currentHandler, callback, new UbiquitiException(response));
            return true;
        }
        if (response.getResponseCode() == 401) {
            UbiquitiException exception = new UbiquitiException(UbiquitiException.UNAUTHORIZED, "Unauthorized.", response);
            sendSimpleComplete(currentHandler, callback, exception);
            return true;
        }
        if (response.getResponseCode() >= 400) {
            String message = response.getErrorMessage() != null ? response.getErrorMessage() : "Bad Request";
            UbiquitiException exception = new UbiquitiException(UbiquitiException.BAD_REQUEST, message, response);
            sendSimpleComplete(currentHandler, callback, exception);
            return true;
        }
        return false;
    }

    public <T> void handleSingleReturn(final Class<T> classRepresentation, UbiquitiHttpURLConnectionBuilder connectionBuilder, Handler currentHandler, SimpleUbiquitiCallback callback) {
        // The request runs on this base's executioner, and its result is routed through the
        // single-object parsing handler below.
        connectionBuilder.executeRequest(mTaskExecutioner, generateNewSingleItemResponseHandler(classRepresentation, currentHandler, callback));
    }

    public <T> void handleMultiReturn(final Class<T> classRepresentation, UbiquitiHttpURLConnectionBuilder connectionBuilder, Handler currentHandler, SimpleUbiquitiCallback<ArrayList<T>> callback) {
        connectionBuilder.executeRequest(mTaskExecutioner, generateNewMultiItemResponseHandler(classRepresentation, currentHandler, callback));
    }

    /**
     * Order inside the handler: log, check errors, store the cookie, then parse. Any exception
     * from parsing or from the model constructor reaches the callback as a UbiquitiException
     * carrying that exception's message.
     */
    public <T> ResponseHandler generateNewSingleItemResponseHandler(final Class<T> classRepresentation, final Handler currentHandler, final SimpleUbiquitiCallback callback) {
        return new ResponseHandler() {
            @Override
            public void onResponse(UbiquitiHttpResponse response) {
                T model = null;
                String content;
                try {
                    content = response.getResponseContent();
                    Timber.d(response.toString());
                    if (handleErrorCases(response, currentHandler, callback)) {
                        return;
                    }

                    // The cookie is read only after the error checks pass, so a failed response
                    // never replaces the stored value.
                    String authCookie = getAuthCookie(response.getHeaderFields());
                    if (authCookie != null) {
                        String[] cookieSplit = authCookie.split(";");
                        mAuthCookie = cookieSplit[0];
                    }

                    // An empty or null body leaves model null, which is reported as an error
                    // rather than a successful empty result.
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject jRoot = new JSONObject(content);
                        model = createType(classRepresentation, jRoot);
                    }
                } catch (Exception e) {
                    Timber.w(e, e.getMessage());
                    sendSimpleComplete(currentHandler, callback, new UbiquitiException(e.getMessage(), e, response));
                    return;
                }
                if (model == null) {
                    sendSimpleComplete(currentHandler, callback, new UbiquitiException(response));
                } else {
                    sendSimpleComplete(currentHandler, callback, model);
                }
            }
        };
    }

    public String getAuthCookie() {
        return mAuthCookie;
    }

    /**
     * Follows the same flow as the single-item handler, but it parses a JSON array and never
     * touches the auth cookie. An empty body is reported as an error, while a body of "[]" is
     * delivered as an empty list.
     */
    public <T> ResponseHandler generateNewMultiItemResponseHandler(final Class<T> classRepresentation, final Handler currentHandler, final SimpleUbiquitiCallback callback) {
        return new ResponseHandler() {
            @Override
            public void onResponse(UbiquitiHttpResponse response) {
                ArrayList<T> models = null;
                String content;
                try {
                    content = response.getResponseContent();
                    Timber.d(response.toString());
                    if (handleErrorCases(response, currentHandler, callback)) {
                        return;
                    }

                    if (!TextUtils.isEmpty(content)) {
                        JSONArray jRoot = new JSONArray(response.getResponseContent());
                        Timber.d(jRoot.toString());
                        models = createArrayType(classRepresentation, jRoot);
                    }
                } catch (Exception e) {
                    Timber.w(e, e.getMessage());
                    sendSimpleComplete(currentHandler, callback, new UbiquitiException(e.getMessage(), e, response));
                    return;
                }
                if (models == null) {
                    sendSimpleComplete(currentHandler, callback, new UbiquitiException(response));
                } else {
                    sendSimpleComplete(currentHandler, callback, models);
                }
            }
        };
    }

    /**
     * The body is never read. After the error checks pass, null is sent to the callback as the
     * success result.
     */
    public <T> ResponseHandler generateNewResponseHandlerNoParsing(final Class<T> classRepresentation, final Handler currentHandler, final SimpleUbiquitiCallback callback) {
        return new ResponseHandler() {
            @Override
            public void onResponse(UbiquitiHttpResponse response) {
                try {
                    Timber.d(response.toString());
                    if (handleErrorCases(response, currentHandler, callback)) {
                        return;
                    }
                } catch (Exception e) {
                    Timber.w(e, e.getMessage());
                    sendSimpleComplete(currentHandler, callback, new UbiquitiException(e.getMessage(), e, response));
                    return;
                }
                sendSimpleComplete(currentHandler, callback, null);
            }
        };
    }

    /**
     * Every array element must be a JSON object; one element of any other kind throws
     * JSONException, and the whole list is discarded.
     */
    public <T> ArrayList<T> createArrayType(Class<T> classRepresentation, JSONArray aRoot) throws JSONException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        ArrayList<T> returnedList = new ArrayList<>();
        for (int iMultiIndex = 0; iMultiIndex < aRoot.length(); iMultiIndex++) {
            T singleModel = createType(classRepresentation, aRoot.getJSONObject(iMultiIndex));
            returnedList.add(singleModel);
        }
        return returnedList;
    }

    /**
     * getConstructor finds only public constructors, so a model class without a public constructor
     * taking a JSONObject fails here with NoSuchMethodException.
     */
    public <T> T createType(Class<T> classRepresentation, JSONObject jRoot) throws JSONException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        return classRepresentation.getConstructor(JSONObject.class).newInstance(jRoot);
    }

    public <T> void sendSimpleComplete(final Handler handler, final SimpleUbiquitiCallback callback, final T item) {
        // The callback is not invoked inline. The runnable is handed to the executioner along with
        // the caller's Handler, so it runs after the response handler returns.
        mTaskExecutioner.execute(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(item);
            }
        }, handler);
    }

    /**
     * Overload resolution picks this version whenever the third argument's static type is
     * UbiquitiException. It is also picked for a literal null, so errors and null results are both
     * passed to onComplete as a UbiquitiException-typed argument.
     */
    public <T> void sendSimpleComplete(final Handler handler, final SimpleUbiquitiCallback callback, final UbiquitiException exception) {
        mTaskExecutioner.execute(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(exception);
            }
        }, handler);
    }

    /**
     * The header map is looked up only under the exact lowercase key "set-cookie". The first value
     * that starts with "UBIC_AUTH=" (case-sensitive) wins, and null means no such cookie was sent.
     */
    private String getAuthCookie(Map<String, List<String>> headerFields) {
        if (headerFields.containsKey("set-cookie")) {
            List<String> cookies = headerFields.get("set-cookie");
            for (String c : cookies) {
                if (c != null && c.startsWith("UBIC_AUTH=")) {
                    return c;
                }
            }
        }
        return null;
    }
}
