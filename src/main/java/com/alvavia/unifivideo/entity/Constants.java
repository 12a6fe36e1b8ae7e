package com.alvavia.unifivideo.entity;

/**
 * Cookie names, a preference key and a broadcast action shared across the app.
 */
public class Constants {

    /**
     * The recorder's session cookie; the same name SessionUtils takes from the login answer.
     */
    public static final String JSESSION_ID = AuthenticationConstants.JSESSIONID;

    /**
     * The single-sign-on session cookie.
     */
    public static final String UBIC_AUTH = "UBIC_AUTH";

    /**
     * The cookies a camera sets at its own login (device setup).
     */
    public static final String COOKIE_AUTH_ID = "AUTH_ID";
    public static final String COOKIE_AIROS_SESSION_ID = "AIROS_SESSIONID";

    /**
     * Local broadcast sent when the session times out.
     */
    public static final String SESSION_TIMEOUT_HANDLER = "com.alvavia.unifivideo.SESSION_TIMEOUT";

    /**
     * Boolean in the preferences named after the package: accept the recorder's self-signed
     * certificate.
     */
    public static final String SSL_IS_SELF_SIGNED = "SSL_IS_SELF_SIGNED";
}
