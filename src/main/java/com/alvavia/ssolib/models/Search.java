/*
 * Describes a user lookup by username or by email, with the term searched for and whether a match
 * exists, and converts it to and from JSON. The search type is stored as an enum; the String
 * setter maps text to it case-insensitively and rejects anything else, and the enum setter rejects
 * null.
 */
package com.alvavia.ssolib.models;

import com.alvavia.emsplayer.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class Search {
    public static String JSON_SEARCH_TYPE = "searchType";
    public static String JSON_SEARCH_TERM = "searchTerm";
    public static String JSON_EXISTS = "exists";

    private SEARCH_TYPE searchType;
    private String searchTerm;
    private boolean exists;

    public Search() {}

    public Search(SEARCH_TYPE type, String term) {
        setSearchType(type);
        setSearchTerm(term);
    }

    /**
     * A searchType value that is neither username nor email in any letter case throws
     * IllegalArgumentException, so construction fails; a missing exists key reads as false through
     * optBoolean.
     */
    public Search(JSONObject searchObject) throws JSONException {
        setSearchType(JSONUtils.getJSONString(searchObject, JSON_SEARCH_TYPE));
        setSearchTerm(JSONUtils.getJSONString(searchObject, JSON_SEARCH_TERM));
        setExists(searchObject.optBoolean(JSON_EXISTS));
    }

    /**
     * The enum is stored as an object and written out as its name, such as USERNAME, which the
     * JSON constructor accepts back because the String setter lowercases before comparing.
     */
    public static JSONObject toJSON(Search search) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put(JSON_SEARCH_TYPE, search.getSearchType());
        ret.put(JSON_SEARCH_TERM, search.getSearchTerm());
        ret.put(JSON_EXISTS, search.exists());

        return ret;
    }

    public SEARCH_TYPE getSearchType() {
        return searchType;
    }

    /**
     * Null is rejected, so a set type can never be reset to null through this path.
     */
    public void setSearchType(SEARCH_TYPE searchType) {
        if (searchType != null) {
            this.searchType = searchType;
        } else {
            throw new IllegalArgumentException("Search type must be SEARCH_TYPE.USERNAME or SEARCH_TYPE.EMAIL.");
        }
    }

    /**
     * Lowercasing with Locale.ROOT keeps USERNAME mapping to username under locales with special
     * casing rules, such as Turkish dotted and dotless i; a null argument throws
     * NullPointerException from toLowerCase.
     */
    public void setSearchType(String searchType) {
        String st = searchType.toLowerCase(Locale.ROOT);
        if ("username".equals(st)) {
            this.searchType = SEARCH_TYPE.USERNAME;
        } else if ("email".equals(st)) {
            this.searchType = SEARCH_TYPE.EMAIL;
        } else {
            throw new IllegalArgumentException("Search type must be username or email.");
        }
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public boolean exists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    @Override
    public String toString() {
        return "Search{" +
                "searchType='" + searchType + '\'' +
                ", searchTerm='" + searchTerm + '\'' +
                ", exists=" + exists +
                '}';
    }

    /**
     * Only these two values exist, matching the two strings the String setter accepts.
     */
    public enum SEARCH_TYPE {
        USERNAME
                ,
        EMAIL
    }
}
