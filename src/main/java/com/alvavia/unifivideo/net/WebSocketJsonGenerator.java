/*
 * Builds the JSON messages sent over the websocket for SDP exchange. Both request builders use the
 * same envelope: message action:request, action sdp_exchange, the caller's action_id, and args
 * holding device_id and payload. generateSDPRequest uses the STUN/TURN credentials object from
 * generateEMSRequest as its payload and tags it OFFER. generateControlAnswer's payload carries
 * type ANSWER, the local sdpAnswer and the given webRtcId.
 */
package com.alvavia.unifivideo.net;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketJsonGenerator {

    public WebSocketJsonGenerator() {

    }

    public JSONObject generateControlAnswer(UUID action_id, String device_id, String sdpAnswer, long webRtcId) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "ANSWER");
        payload.put("sdpAnswer", sdpAnswer);
        payload.put("webRtcId", webRtcId);

        JSONObject args = new JSONObject();
        args.put("device_id", device_id);
        args.put("payload", payload);

        JSONObject json = new JSONObject();
        json.put("message", "action:request");
        json.put("action", "sdp_exchange");
        // The UUID object itself is stored; org.json writes it out in its string form when the
        // message is serialized.
        json.put("action_id", action_id);
        json.put("args", args);

        return json;
    }

    public JSONObject generateSDPRequest(UUID action_id, String device_id, String stunUri, String turnUri, String username, String password) throws JSONException {
        JSONObject payload = generateEMSRequest(stunUri, turnUri, username, password);
        // type is added to the same object that generateEMSRequest returned, so the payload holds
        // the four credential fields plus type.
        payload.put("type", "OFFER");

        JSONObject args = new JSONObject();
        args.put("device_id", device_id);
        args.put("payload", payload);

        JSONObject json = new JSONObject();
        json.put("message", "action:request");
        json.put("action", "sdp_exchange");
        json.put("action_id", action_id);
        json.put("args", args);

        return json;
    }

    public JSONObject generateEMSRequest(String stunUri, String turnUri, String username, String password) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("stunUri", stunUri);
        json.put("turnUri", turnUri);
        json.put("username", username);
        json.put("password", password);

        return json;
    }
}
