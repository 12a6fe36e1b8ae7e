/*
 * Holds the key strings used to store or pass login and NVR connection values, such as username,
 * auth token, address, identifiers and result JSON. JSESSIONID is the only entry that is not
 * final, so other code can reassign it.
 */
package com.alvavia.unifivideo.entity;

public class AuthenticationConstants {
    public static String JSESSIONID = "JSESSIONID_AV";
    public static  final String USERNAME = "username";
    public static  final String AUTH_TOKEN = "authtoken";
    public static  final String CONNECTED = "connected";
    public static  final String IP_ADDRESS = "ipAddress";
    public static  final String NVR_URL = "url";
    public static  final String NVR_UUID = "nvrUuid";
    public static  final String NVR_ID = "nvrId";
    public static  final String NVR_NAME = "nvrName";
    public static  final String NVR_API_KEY = "apiKey";
    public static  final String NVR_MOBILE_KEY = "mobileKey";


    public static final String RESULT_SERVER_JSON = "serverJson";
    public static final String RESULT_LOGIN_JSON = "loginJson";
}
