/*
 * Sends JSON requests to a device over a transport left to subclasses, and routes the replies back
 * by request id. Each public call builds a Message through createMessage, tags it with the next
 * value of mNextRequestId, and passes it to the subclass's request(protocol, Message). The
 * subclass feeds raw incoming chunks to onMessage. onMessage rebuilds a Response across chunks and
 * runs the action stored in mApiResponseObservers under the response's requestId. Only one partial
 * response is held at a time, so chunks from two different responses must not interleave.
 */
package com.alvavia.ble.message;

import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

public abstract class ControllerClient {

    // -------------------------------------------------------------------------
    // MARK: Fields
    // -------------------------------------------------------------------------

    private HashMap<Integer, Action1<Response>> mApiResponseObservers = new HashMap<>();
    /**
     * Post-incremented on each request, so the first request carries id 0, the next id 1.
     */
    private int mNextRequestId = 0;

    /**
     * A response whose body part still lacks bytes; the next chunk is appended to it instead of
     * being parsed as a new message.
     */
    private Response incompleteResponse;

    // -------------------------------------------------------------------------
    // MARK: Abstract Functions
    // -------------------------------------------------------------------------

    protected abstract rx.Observable<Response> request(String protocol, Message message);

    // -------------------------------------------------------------------------
    // MARK: Public Function
    // -------------------------------------------------------------------------

    // returns the access point response body
    public Observable<String> getAP() {
        // A GET with no body, so the default branch of createMessage sends the path unchanged with
        // an empty JSON body.
        Observable<Response> responseObservable = request("api", "GET", "/api/1.2/ap", true);

       return responseObservable
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        // body() returns null for an incomplete response, which would make this
                        // constructor fail, so this relies on request emitting only complete
                        // responses.
                        String result = new String(response.body());
                        Timber.d("/api/1.2/ap result (" + response.body().length + "): " + result + " " + response.header.status + " " + response.headerString + " " + response.header.modelKey);
                        // A non-200 status is reported to the crash reporter but still passed on,
                        // so callers get the error body as an ordinary result.
                        if (response.header.status != 200) {
                            Crashlytics.logException(new Exception("BTLE Responded with error (" + response.header.status + " - " + result + ")"));
                        }
                        return result;
                    }
                });
    }

    // sends Wi-Fi credentials and management host to the device
    public Observable<Integer> sendWifiCredentials(String wifiSsid, String wifiPass, String hostUrl) {
        // create JSON for Wi-Fi settings
        JsonObject wifiObject = new JsonObject();
        // Builds {"wifi":{"ssid","password"},"mgmt":{"hosts":[hostUrl],"protocol":"wss","token"}}
        // as the POST body.
        wifiObject.addProperty("ssid", wifiSsid);
        wifiObject.addProperty("password", wifiPass);

        JsonObject mgmtObject = new JsonObject();
        JsonArray hostArray = new JsonArray();
        hostArray.add(new JsonPrimitive(hostUrl));
        mgmtObject.add("hosts", hostArray);
        mgmtObject.addProperty("protocol", "wss");
        mgmtObject.addProperty("token", "");

        JsonObject root = new JsonObject();
        root.add("wifi", wifiObject);
        root.add("mgmt", mgmtObject);

        Observable<Response> responseObservable = request("api", "POST", "/api/1.2/manage", root, true);

        return responseObservable
                .map(new Func1<Response, Integer>() {
                    @Override
                    public Integer call(Response response) {
                        String result = new String(response.body());
                        Timber.d("/api/1.2/manage result: " + result + " " + response.header.status + " " + response.headerString + " " + response.header.modelKey);
                        if (response.header.status != 200) {
                            Crashlytics.logException(new Exception("BTLE Responded with error (" + response.header.status + " - " + result + ")"));
                        }
                        // Returns the status code rather than the body, so callers check for 200
                        // themselves.
                        return response.header.status;
                    }
                });
    }

    public Observable<Integer> sendManagementPayload(String payload, String ssid, String wpaPass) {
        // create JSON for Wi-Fi settings
        JsonObject wifiObject = new JsonObject();
        wifiObject.addProperty("ssid", ssid);
        wifiObject.addProperty("password", wpaPass);

        // A payload that is not a JSON object makes fromJson throw, and an empty payload gives
        // null, so root.add fails before any request is sent.
        JsonObject root = new Gson().fromJson(payload, JsonObject.class);
        // JsonObject.add replaces any "wifi" member the payload already had with the given
        // credentials.
        root.add("wifi", wifiObject);

        Observable<Response> responseObservable = request("api", "POST", "/api/1.2/manage", root, true);

        return responseObservable
                .map(new Func1<Response, Integer>() {
                    @Override
                    public Integer call(Response response) {
                        String result = new String(response.body());
                        Timber.d("/api/1.2/manage result: " + result + " " + response.header.status + " " + response.headerString + " " + response.header.modelKey);
                        if (response.header.status != 200) {
                            Crashlytics.logException(new Exception("BTLE Responded with error (" + response.header.status + " - " + result + ")"));
                        }
                        return response.header.status;
                    }
                });
    }

    // -------------------------------------------------------------------------
    // MARK: Protected Function
    // -------------------------------------------------------------------------

    protected void onMessage(ByteBuffer byteBuffer) {
        Response r;
        // A pending partial response means this chunk continues its body rather than starting a
        // new message.
        if (incompleteResponse != null) {
            r = incompleteResponse;
            // Cleared before appending, so a chunk that fails to append drops the partial response
            // instead of leaving it stuck for later chunks.
            incompleteResponse = null;

            try {
                r.appendBody(byteBuffer);
            } catch (Exception e) {
                Timber.d("failed to append data. %s", e.toString());
                return;
            }
        } else {
            try {
                // A new message must begin with a header part; a chunk that fails to parse is
                // dropped along with anything it carried.
                r = new Response(byteBuffer);
            } catch (Exception e) {
                Timber.d("failed to parse data. %s", e.toString());
                return;
            }
        }

        // The response is parked until later chunks supply the remaining body bytes.
        if (!r.isComplete()) {
            incompleteResponse = r;
            return;
        }

        // remove makes delivery happen once; a response with an unknown or already served id is
        // dropped silently.
        Action1<Response> o = mApiResponseObservers.remove(r.header.requestId);
        if (o == null) return;
        // just(...).subscribe runs the action at once on the thread that called onMessage.
        Observable.just(r).subscribe(o);
    }

    // -------------------------------------------------------------------------
    // MARK: Private Function (Request)
    // -------------------------------------------------------------------------

    private rx.Observable<Response> request(String protocol, String type, String message, boolean compress) {
        return request(protocol, type, message, null, compress);
    }

    private rx.Observable<Response> request(String protocol, String type, String message, Object body, boolean compress) {
        // The id is read before the increment, so request n gets id n.
        Message request = createMessage(mNextRequestId++, type, message, body, compress);
        return request(protocol, request);
    }

    private Message createMessage(int requestId, String type, String message, Object body, boolean compress) {
        Message request;

        String cmd;
        String msgBody = "{}";

        switch (type.toUpperCase()) {
            // The header here is a hand-built {"command":...} object with no request id, and the
            // body is always "{}".
            case "COMMAND":
                cmd = "{\"command\":\"" + message + "\"}";
                request = new Message(cmd.getBytes(), msgBody.getBytes(), compress);
                break;
            case "POST":
            case "PATCH":
                // A String body is sent as is unless it is empty, in which case "{}" is kept.
                if (body instanceof String) {
                    if (!((String) body).isEmpty()) {
                        msgBody = (String) body;
                    }
                } else if (body != null) {
                    msgBody = new GsonBuilder().disableHtmlEscaping().create().toJson(body);
                }

                RequestHeader requestHeader = new RequestHeader(message, type, requestId);
                request = new Message(requestHeader, msgBody.getBytes(), compress);

                // body is not logged since it may hold credentials
                Timber.d("REQ: %s %s", type, message);
                break;
            default:
                // For other methods, a non-empty body is encoded into the query string, not the
                // body. For example, a body with field ssid="x" on path "/api/1.2/ap" gives
                // "/api/1.2/ap?ssid=x".
                if (body != null && !(body instanceof String && ((String) body).isEmpty())) {
                    Uri.Builder uriBuilder = new Uri.Builder();
                    uriBuilder.path(message);

                    // Only fields declared on the body's own class are read; fields that
                    // reflection cannot access throw and are skipped, and null values are left
                    // out.
                    for (Field field : body.getClass().getDeclaredFields()) {
                        try {
                            Object value = field.get(body);

                            if (value != null) {
                                uriBuilder.appendQueryParameter(field.getName(), value.toString());
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    message = uriBuilder.build().toString();
                }

                RequestHeader header = new RequestHeader(message, type, requestId);
                // The message body for these methods is always "{}".
                request = new Message(header, msgBody.getBytes(), compress);
                Timber.d("REQ: %s %s", type, message);
                break;
        }
        return request;
    }
}
