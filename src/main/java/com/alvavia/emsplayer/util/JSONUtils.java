/*
 * Reads typed values from an org.json JSONObject without failing on absent or null keys. Each
 * two-argument getter passes a default to its three-argument form: null for objects, arrays and
 * strings, false for booleans, 0 for longs. The three-argument form returns that default when the
 * key is missing or JSON null; otherwise it calls the matching org.json getter, which throws
 * JSONException if the value cannot be converted.
 */
package com.alvavia.emsplayer.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static JSONObject getJSONObject(JSONObject jobj, String field) throws JSONException {
        return getJSONObject(jobj, field, null);
    }

    public static JSONObject getJSONObject(JSONObject jobj, String field, JSONObject def) throws JSONException {
        // For {"a": null}, getJSONObject(jobj, "a") returns the default instead of throwing as
        // jobj.getJSONObject("a") would.
        if (jobj.has(field) && !jobj.isNull(field)) {
            return jobj.getJSONObject(field);
        } else {
            return def;
        }
    }

    public static JSONArray getJSONArray(JSONObject jobj, String field) throws JSONException {
        return getJSONArray(jobj, field, null);
    }

    public static JSONArray getJSONArray(JSONObject jobj, String field, JSONArray def) throws JSONException {
        if (jobj.has(field) && !jobj.isNull(field)) {
            return jobj.getJSONArray(field);
        } else {
            return def;
        }
    }

    public static String getJSONString(JSONObject jobj, String field) throws JSONException {
        return getJSONString(jobj, field, null);
    }

    public static String getJSONString(JSONObject jobj, String field, String def) throws JSONException {
        if (jobj.has(field) && !jobj.isNull(field)) {
            // org.json's getString turns non-string values into strings, so a stored 5 is returned
            // as "5".
            return jobj.getString(field);
        } else {
            return def;
        }
    }

    public static boolean getBoolean(JSONObject jobj, String field) throws JSONException {
        return getBoolean(jobj, field, false);
    }

    public static boolean getBoolean(JSONObject jobj, String field, boolean def) throws JSONException {
        if (jobj.has(field) && !jobj.isNull(field)) {
            // org.json's getBoolean also accepts the strings "true" and "false", ignoring case.
            return jobj.getBoolean(field);
        } else {
            return def;
        }
    }

    public static long getLong(JSONObject jobj, String field) throws JSONException {
        // Period depends on this 0 default for missing start, end and segmentOffset.
        return getLong(jobj, field, 0);
    }

    public static long getLong(JSONObject jobj, String field, long def) throws JSONException {
        if (jobj.has(field) && !jobj.isNull(field)) {
            // org.json's getLong also accepts numeric strings and truncates fractions, so 2.9 is
            // returned as 2.
            return jobj.getLong(field);
        } else {
            return def;
        }
    }
}
