package com.alvavia.ssolib.models;

import com.alvavia.emsplayer.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the SSO service. The JSON constructor reads the SSO server's user object, and the
 * same keys are used when the app stores the user in its session.
 */
public class SsoUser {

    public static String JSON_SSO_UUID = "uuid";
    public static String JSON_SSO_USERNAME = "username";
    public static String JSON_SSO_FIRST_NAME = "first_name";
    public static String JSON_SSO_LAST_NAME = "last_name";
    public static String JSON_SSO_EMAIL = "email";

    protected String id;
    protected String username;
    protected String firstName;
    protected String lastName;
    protected String email;
    // Only set on a user being registered; never read from JSON.
    protected String password;

    public SsoUser() {
    }

    /**
     * Missing keys and JSON null leave the field null.
     */
    public SsoUser(JSONObject userObject) throws JSONException {
        id = JSONUtils.getJSONString(userObject, JSON_SSO_UUID);
        username = JSONUtils.getJSONString(userObject, JSON_SSO_USERNAME);
        firstName = JSONUtils.getJSONString(userObject, JSON_SSO_FIRST_NAME);
        lastName = JSONUtils.getJSONString(userObject, JSON_SSO_LAST_NAME);
        email = JSONUtils.getJSONString(userObject, JSON_SSO_EMAIL);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The password is left out so it never reaches the logs.
     */
    @Override
    public String toString() {
        return "SsoUser{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
