package com.alvavia.unifivideo.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STUN/TURN servers and credentials handed out by the device service for one recorder, in the
 * usual TURN REST form {"username", "password", "ttl", "uris": ["stun:…", "turn:…"]}. The defaults
 * fill in when the answer names no server of a kind.
 */
public class DynamicRtcConfiguration {

    private String username;
    private String password;
    private final List<String> stunUris = new ArrayList<>();
    private final List<String> turnUris = new ArrayList<>();
    private String defaultStunURI;
    private String defaultTurnURI;

    public DynamicRtcConfiguration(JSONObject json) throws JSONException {
        username = json.getString("username");
        password = json.getString("password");

        JSONArray uris = json.optJSONArray("uris");
        if (uris != null) {
            for (int i = 0; i < uris.length(); i++) {
                String uri = uris.getString(i);
                if (uri.startsWith("stun:") || uri.startsWith("stuns:")) {
                    stunUris.add(uri);
                } else if (uri.startsWith("turn:") || uri.startsWith("turns:")) {
                    turnUris.add(uri);
                }
            }
        }
    }

    public void setDefaultStunURI(String defaultStunURI) {
        this.defaultStunURI = defaultStunURI;
    }

    public void setDefaultTurnURI(String defaultTurnURI) {
        this.defaultTurnURI = defaultTurnURI;
    }

    public String getFirstStunUriOrDefault() {
        return stunUris.isEmpty() ? defaultStunURI : stunUris.get(0);
    }

    public String getFirstTurnUriOrDefault() {
        return turnUris.isEmpty() ? defaultTurnURI : turnUris.get(0);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
