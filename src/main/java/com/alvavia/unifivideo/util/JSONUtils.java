/*
 * Static helpers that read typed values from org.json objects with fallbacks, plus one that turns
 * a JSONObject into a Retrofit request body. Each getter comes as a pair: the two-argument form
 * delegates to the three-argument form with a default of null, false, 0L or 0. The value is read
 * only when the key is present and not JSON null; otherwise the default comes back. A present
 * value of the wrong type still reaches org.json's typed getter, which throws JSONException.
 */
package com.alvavia.unifivideo.util;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class JSONUtils {
    /**
     * Serializes to compact JSON text, encodes it as UTF-8 bytes and tags it "application/json";
     * the checked exception comes from String.getBytes(String).
     */
    public static TypedInput convertToTypedInput(JSONObject _data) throws UnsupportedEncodingException {
        String stringData = _data.toString();
        return new TypedByteArray("application/json", stringData.getBytes("UTF-8"));

    }
    public static JSONObject getJSONObject(JSONObject _object, String _key) throws JSONException {
        return getJSONObject(_object, _key, null);
    }
    public static JSONObject getJSONObject(JSONObject _object, String _key, JSONObject _defaultVal) throws JSONException {
        // An explicit JSON null counts as missing, so {"a":null} yields the default instead of
        // throwing on the typed read.
        if (_object.has(_key) && !_object.isNull(_key)) {
            return _object.getJSONObject(_key);
        }
        else {
            return _defaultVal;
        }
    }
    public static JSONArray getJSONArray(JSONObject _object, String _key) throws JSONException {
        return getJSONArray(_object, _key, null);
    }
    public static JSONArray getJSONArray(JSONObject _object, String _key, JSONArray _defaultVal) throws JSONException {
        if (_object.has(_key) && !_object.isNull(_key)) {
            return _object.getJSONArray(_key);
        }
        else {
            return _defaultVal;
        }
    }
    public static String getJSONString(JSONObject _object, String _key) throws JSONException {
        return getJSONString(_object, _key, null);
    }
    public static String getJSONString(JSONObject _object, String _key, String _defaultVal) throws JSONException {
        if (_object.has(_key) && !_object.isNull(_key)) {
            return _object.getString(_key);
        }
        else {
            return _defaultVal;
        }
    }
    public static boolean getBoolean(JSONObject _object, String _key) throws JSONException {
        // With this overload a missing key and an explicit false look the same to the caller.
        return getBoolean(_object, _key, false);
    }
    public static boolean getBoolean(JSONObject _object, String _key, boolean _defaultVal) throws JSONException {
        if (_object.has(_key) && !_object.isNull(_key)) {
            return _object.getBoolean(_key);
        }
        else {
            return _defaultVal;
        }
    }
    public static long getLong(JSONObject _object, String _key) throws JSONException {
        // A default of 0L means a missing "size" key and "size":0 both return 0; use the
        // three-argument form to tell them apart.
        return getLong(_object, _key, 0L);
    }
    public static long getLong(JSONObject _object, String _key, long _defaultVal) throws JSONException {
        if (_object.has(_key) && !_object.isNull(_key)) {
            return _object.getLong(_key);
        }
        else {
            return _defaultVal;
        }
    }
    public static int getInt(JSONObject _object, String _key) throws JSONException {
        return getInt(_object, _key, 0);
    }
    public static int getInt(JSONObject _object, String _key, int _defaultVal) throws JSONException {
        if (_object.has(_key) && !_object.isNull(_key)) {
            return _object.getInt(_key);
        }
        else {
            return _defaultVal;
        }
    }
}
