/*
 * Builds an SsoUser from a JSON object whose keys carry an sso prefix, storing id, first and last
 * name, username and email through the inherited setters. toString reads the inherited fields
 * directly.
 */
package com.alvavia.ssolib.models;

import com.alvavia.emsplayer.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationUser extends SsoUser {

    public static String JSON_SSO_ID = "ssoId";
    public static String JSON_SSO_USERNAME = "ssoUserName";
    public static String JSON_SSO_FIRST_NAME = "ssoFirstName";
    public static String JSON_SSO_LAST_NAME = "ssoLastName";
    public static String JSON_SSO_EMAIL = "ssoUserEmail";

    public OrganizationUser() {
        super();
    }

    /**
     * The superclass no-argument constructor runs first implicitly; each field is then read by its
     * prefixed key through JSONUtils.getJSONString.
     */
    public OrganizationUser(JSONObject userObject) throws JSONException {
        setId(JSONUtils.getJSONString(userObject, JSON_SSO_ID));
        setFirstName(JSONUtils.getJSONString(userObject, JSON_SSO_FIRST_NAME));
        setLastName(JSONUtils.getJSONString(userObject, JSON_SSO_LAST_NAME));
        setUsername(JSONUtils.getJSONString(userObject, JSON_SSO_USERNAME));
        setEmail(JSONUtils.getJSONString(userObject, JSON_SSO_EMAIL));
    }

    @Override
    public String toString() {
        return "OrganizationUser{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
