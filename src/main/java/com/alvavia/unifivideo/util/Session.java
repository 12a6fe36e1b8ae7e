/*
 * Keeps the signed-in user's session, NVR connection details, per-camera permissions and app
 * settings in three SharedPreferences files, so most getters read storage on each call rather than
 * fields. generateSession builds an instance, startSession fills it from a login response, and
 * logout clears it, deletes stored devices and can reopen the sign-in screen. Email, name, API key
 * and mobile key are encrypted through KeyStoreHelper under secure keys, and older plaintext
 * entries are moved to those keys the first time they are read. isSignedIn combines the stored
 * timeout, the NVR id, the cloud flag and the NVR session id. Permission checks test a camera's
 * bitmask and let admins and super admins through regardless.
 */
package com.alvavia.unifivideo.util;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alvavia.ssolib.models.SsoUser;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.LoginActivity;
import com.alvavia.unifivideo.db.DeviceDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.fragment.login.SignInFragment;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Session {

    /**
     * Version number written into the stored SSO user JSON by setSsoUser.
     */
    private static final String JSON_SESSION_VERSION = "session_version";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    /**
     * The secure keys hold KeyStoreHelper ciphertext; the plain keys above are the legacy entries
     * they replace.
     */
    private static final String KEY_SECURE_USER_NAME = "secure_user_name";
    private static final String KEY_SECURE_USER_EMAIL = "secure_user_email";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_MOBILE_KEY = "mobile_key";
    private static final String KEY_SECURE_API_KEY = "secure_api_key";
    private static final String KEY_SECURE_MOBILE_KEY = "secure_mobile_key";
    private static final String KEY_IS_ADMIN = "is_admin";
    private static final String KEY_IS_SUPER_ADMIN = "is_super_admin";
    private static final String KEY_IS_CLOUD_CONNECTION = "is_cloud_connection";
    private static final String KEY_NVR = "NVR";
    private static final String KEY_NVR_NAME = "NVR_NAME";
    private static final String KEY_NVR_URL = "NVR_URL";
    private static final String KEY_SESSION_TIMEOUT = "SESSION_TIMEOUT";
    private static final String KEY_JSESSION_ID = "JSESSION_ID";
    private static final String KEY_AIROS_SESSIONID = "AIROS_SESSIONID";
    private static final String KEY_CAMERA_AUTH_ID = "AUTH_ID";
    private static final String KEY_USE_NVR_TIME_ZONE = "USE_NVR_TIME_ZONE";
    private static final String KEY_USE_VIDEO_OVER_HTTP = "USE_VIDEO_OVER_HTTP";
    private static final String KEY_UBIC_AUTH = "UBIC_AUTH";
    private static final String KEY_SSO_USER = "SSO_USER";

    /**
     * SESSION_PREFERENCES is wiped on every logout, SSO_SESSION_PREFERENCES only when logout
     * resets SSO, and APPLICATION_PREFERENCES never, so user settings survive a sign-out.
     */
    public static final String SESSION_PREFERENCES = "SESSION_PREFERENCES";
    public static final String APPLICATION_PREFERENCES = "APPLICATION_PREFERENCES";
    public static final String SSO_SESSION_PREFERENCES = "SSO_SESSION_PREFERENCES";

    public static int SESSION_TIMEOUT_PRODUCTION = 1440;

    public static int SESSION_TIMEOUT_DEV = 60;

    /**
     * Bit flags OR-ed into one int per camera; for example 0x19 (25) grants READ (0x1), VIEW (0x8)
     * and RECORDING_READ (0x10) but not MODIFY.
     */
    public static int PERMISSION_READ = 0x1;
    public static int PERMISSION_MODIFY = 0x2;
    public static int PERMISSION_DELETE = 0x4;
    public static int PERMISSION_VIEW = 0x8;
    public static int PERMISSION_RECORDING_READ = 0x10;
    public static int PERMISSION_RECORDING_MODIFY = 0x20;
    public static int PERMISSION_RECORDING_DELETE = 0x40;

    private Context mContext;
    /**
     * These three are static, so each new Session replaces them for every existing instance;
     * removeCallbacks on any instance acts on the newest runnable.
     */
    private static Runnable mSessionTimeoutRunnable;
    private static Handler mHandler;
    private static long mSessionClassId;

    /**
     * Held in memory only and never persisted, so it is lost whenever a new Session is created.
     */
    protected String mOriginalNetworkSSID;
    /**
     * Cache of the stored NVR; null means getNvr must parse it again from preferences.
     */
    protected NVR mNvr;
    protected AccountManager mAccountManager;
    /**
     * Maps a camera id to its permission bitmask.
     */
    protected Map<String, Integer> mCameraPermissions = new HashMap<>();

    /**
     * Private, so generateSession is the only way to get an instance.
     */
    private Session(Context aContext, Handler aHandler, Runnable aRunnable, AccountManager aAccountManager, Long aClassId) {

        mContext = aContext;
        mHandler = aHandler;
        mSessionTimeoutRunnable = aRunnable;
        mAccountManager = aAccountManager;
        mSessionClassId = aClassId;

    }

    public static Session generateSession(final Context aContext) {

        // Random seeded with the current time; the resulting id only tags log lines so output from
        // different sessions can be told apart.
        final Long sessionClassID = new Random(System.currentTimeMillis()).nextLong();
        // When run, the runnable sends a local broadcast with the SESSION_TIMEOUT_HANDLER action;
        // the application context is used so the broadcast manager is not tied to an Activity.
        final Runnable sessionTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Timber.d("Session Timeout Handler is sending a timeout message. sessionClassID: %d", sessionClassID);
                Intent sessionTimeoutIntent = new Intent(Constants.SESSION_TIMEOUT_HANDLER);
                LocalBroadcastManager.getInstance(aContext.getApplicationContext()).sendBroadcast(sessionTimeoutIntent);
            }
        };

        Timber.i("Generating new session! sessionClassID: %d", sessionClassID);

        // The handler is bound to the main looper, so the runnable would run on the UI thread.
        return new Session(aContext, new Handler(aContext.getMainLooper()), sessionTimeoutRunnable, AccountManager.get(aContext), sessionClassID);
    }

    public String getId() {
        return getStringPreference(SESSION_PREFERENCES, KEY_USER_ID, null);
    }

    private void setId(String aId) {
        setStringPreference(SESSION_PREFERENCES, KEY_USER_ID, aId);
    }

    public String getEmail() {
        // The listener re-saves a legacy plaintext value through setEmail, which encrypts it and
        // deletes the plaintext entry.
        return getSecureValue(KEY_SECURE_USER_EMAIL, KEY_USER_EMAIL, new SecureMigrationListener() {
            @Override
            public void onMigrateToSecure(String value) {
                setEmail(value);
            }
        });
    }

    private void setEmail(String aEmail) {
        setSecureValue(KEY_SECURE_USER_EMAIL, KEY_USER_EMAIL, aEmail);
    }

    public String getApiKey() {
        return getSecureValue(KEY_SECURE_API_KEY, KEY_API_KEY, new SecureMigrationListener() {
            @Override
            public void onMigrateToSecure(String value) {
                setApiKey(value);
            }
        });
    }

    private void setApiKey(String aApiKey) {
        setSecureValue(KEY_SECURE_API_KEY, KEY_API_KEY, aApiKey);
    }

    public String getName() {
        return getSecureValue(KEY_SECURE_USER_NAME, KEY_USER_NAME, new SecureMigrationListener() {
            @Override
            public void onMigrateToSecure(String value) {
                setName(value);
            }
        });
    }

    private void setName(String aName) {
        setSecureValue(KEY_SECURE_USER_NAME, KEY_USER_NAME, aName);
    }

    public String getMobileKey() {
        return getSecureValue(KEY_SECURE_MOBILE_KEY, KEY_MOBILE_KEY, new SecureMigrationListener() {
            @Override
            public void onMigrateToSecure(String value) {
                setMobileKey(value);
            }
        });
    }

    private void setMobileKey(String aMobileKey) {
        setSecureValue(KEY_SECURE_MOBILE_KEY, KEY_MOBILE_KEY, aMobileKey);
    }

    /**
     * Read-only view of the current map; since it is a view, it also reflects later changes to
     * that map.
     */
    public Map<String, Integer> getCameraPermissions() {
        return Collections.unmodifiableMap(mCameraPermissions);
    }

    /**
     * Stores the caller's map itself rather than a copy; null becomes an empty map, so the field
     * is never null.
     */
    public void setCameraPermissions(Map<String, Integer> aCameraPermissions) {

        if (aCameraPermissions != null) {
            mCameraPermissions = aCameraPermissions;
        } else {
            mCameraPermissions = new HashMap<>();
        }

    }

    /**
     * A camera with no entry yields 0, which grants nothing unless the user is an admin.
     */
    public int getCameraPermissions(String camera) {
        return mCameraPermissions.get(camera) != null ? mCameraPermissions.get(camera) : 0;
    }

    /**
     * The map is replaced with an empty one first, so a null argument clears all permissions;
     * getInt throws on a non-integer value, leaving only the entries read before it.
     */
    public void setCameraPermissions(JSONObject aCameraPermissions) throws JSONException {

        mCameraPermissions = new HashMap<>();
        if (aCameraPermissions == null) return;
        Iterator<String> cameraIterator = aCameraPermissions.keys();

        while (cameraIterator.hasNext()) {
            String key = cameraIterator.next();
            mCameraPermissions.put(key, aCameraPermissions.getInt(key));
            Timber.d("cameraPermissions, key=" + key + ", value=" + aCameraPermissions.getInt(key));
        }

    }

    /**
     * Parsed lazily from preferences once and then served from mNvr until setNvr or logout changes
     * it.
     */
    public NVR getNvr() {
        // We'll only read the NVR from preferences if absolutely necessary
        if (mNvr == null) {

            mNvr = NVR.generateNVRFromJSON(getStringPreference(SESSION_PREFERENCES, KEY_NVR, null));

        }

        return mNvr;
    }

    /**
     * aNvr must not be null, because toJSON is called on it; the cache is updated before the JSON
     * is written.
     */
    public void setNvr(NVR aNvr) throws JSONException {

        mNvr = aNvr;
        setStringPreference(SESSION_PREFERENCES, KEY_NVR, aNvr.toJSON().toString());

    }

    public String getOriginalNetworkSSID() {
        return mOriginalNetworkSSID;
    }

    /**
     * Stores the SSID with any surrounding quotes removed.
     */
    public void setOriginalNetworkSSID(String aSSID) {

        // Every double quote is removed, not only the outer ones, so "Home" becomes Home and a"b
        // becomes ab.
        if (aSSID != null) {
            aSSID = aSSID.replace("\"", "");
        }

        mOriginalNetworkSSID = aSSID;

    }

    public boolean isAdmin() {
        return getBooleanPreference(SESSION_PREFERENCES, KEY_IS_ADMIN, false);
    }

    public void setAdmin(boolean aAdmin) {

        setBooleanPreference(SESSION_PREFERENCES, KEY_IS_ADMIN, aAdmin);
    }

    public boolean isSuperAdmin() {
        return getBooleanPreference(SESSION_PREFERENCES, KEY_IS_SUPER_ADMIN, false);
    }

    public void setSuperAdmin(boolean aSuperAdmin) {

        setBooleanPreference(SESSION_PREFERENCES, KEY_IS_SUPER_ADMIN, aSuperAdmin);
    }

    /**
     * Only the stored flag is read; startSession is what sets it.
     */
    public boolean isCloudConnection() {
        Timber.v("isCloudConnection()");
        return getBooleanPreference(SESSION_PREFERENCES, KEY_IS_CLOUD_CONNECTION, false);
    }

    private void setCloudConnection(boolean aIsCloudConnection) {
        setBooleanPreference(SESSION_PREFERENCES, KEY_IS_CLOUD_CONNECTION, aIsCloudConnection);
    }

    public void logout() {
        logout(true, true, null);
    }

    public void logout(boolean aShowLogin) {
        logout(true, aShowLogin, null);
    }

    /**
     * The order matters: resetSessionFlags reads the NVR session id to invalidate the account
     * token before it clears the session preferences.
     */
    public void logout(boolean reset, boolean aShowLogin, String aMessage) {

        Timber.i("Logging out. sessionClassID: %d", mSessionClassId);
        if (reset) {
            resetSsoSessionFlags();
        }
        resetSessionFlags();
        // resetSessionFlags has already wiped the stored timeout, so this mainly removes any
        // pending runnable again.
        clearSessionTimeout(); // Just in case...
        mCameraPermissions.clear();
        // Dropping the cache makes the next getNvr parse the now-cleared preferences.
        mNvr = null;

        UniFiDatabaseHelper.clearOldUserData(mContext);

        // Now let's remove all of the devices we have stored
        SQLiteDatabase db = null;
        try {

            db = new UniFiDatabaseHelper(mContext).getWritableDatabase();
            DeviceDB.removeAll(db);
            // VACUUM rebuilds the database file so the space freed by removeAll is given back.
            db.execSQL("VACUUM"); // Takes care of that pesky database file size issue...

        } finally {
            // Runs even if removeAll or VACUUM throws, so the database is always closed.
            UniFiDatabaseHelper.close(db);
        }

        if (aShowLogin) {

            Intent loginIntent = new Intent(mContext, LoginActivity.class);
            loginIntent.putExtra("fragmentActive", SignInFragment.class.getName());
            // NEW_TASK is needed when mContext is not an Activity, and CLEAR_TASK drops the
            // existing back stack so the user lands only on sign-in.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (aMessage != null) {
                loginIntent.putExtra("USER_MESSAGE", aMessage);
            }
            mContext.startActivity(loginIntent);
        }

    }

    public String getEndpoint() {
        return getStringPreference(SESSION_PREFERENCES, KEY_NVR_URL, null);
    }

    /**
     * The application context must implement ObjectGraphProvider, or the cast throws
     * ClassCastException.
     */
    public void setEndpoint(String aEndpoint) {

        // apply updates the in-memory preferences at once, so the rebuilt object graph already
        // sees the new URL.
        setStringPreference(SESSION_PREFERENCES, KEY_NVR_URL, aEndpoint);
        ((ObjectGraphProvider) mContext.getApplicationContext()).refreshObjectGraph();
    }

    /**
     * Expects data.data[0] to hold the user, with an account object inside it; missing apiKey or
     * mobileKey throws JSONException, and anything stored before the throw remains stored.
     */
    public void startSession(JSONObject data, boolean aCloudConnection) throws JSONException {

        setCloudConnection(aCloudConnection);
        JSONObject user = data.getJSONArray("data").getJSONObject(0);
        JSONObject account = user.getJSONObject("account");

        setId(JSONUtils.getJSONString(account, "_id"));
        setEmail(JSONUtils.getJSONString(account, "email"));
        setName(JSONUtils.getJSONString(account, "name"));
        setApiKey(user.getString("apiKey"));
        setMobileKey(user.getString("mobileKey"));
        // Absent admin flags count as false rather than throwing.
        boolean isAdmin = user.has("admin") && user.getBoolean("admin");
        setAdmin(isAdmin);
        boolean isSuperAdmin = user.has("superAdmin") && user.getBoolean("superAdmin");
        setSuperAdmin(isSuperAdmin);

        // Permissions are replaced only when userGroup.cameraPermissions exists; otherwise the
        // previous map is kept.
        if (user.has("userGroup")) {
            JSONObject userGroup = user.getJSONObject("userGroup");
            if (userGroup.has("cameraPermissions")) {
                JSONObject cameraPermissionsJSON = userGroup.getJSONObject("cameraPermissions");

                // Parse the JSONObject and place the contents into a Map<>
                final Map<String, Integer> cameraPermissions = new HashMap<>();
                Iterator<String> cameraIterator = cameraPermissionsJSON.keys();
                while (cameraIterator.hasNext()) {
                    String key = cameraIterator.next();
                    cameraPermissions.put(key, cameraPermissionsJSON.getInt(key));
                }

                setCameraPermissions(cameraPermissions);
            }
        }

    }

    /**
     * The timeout is kept as epoch milliseconds; -1 marks it as absent, and any value at or below
     * 0 gives null.
     */
    public Date getSessionTimeout() {
        SharedPreferences sessionTimeoutPreferences = mContext.getSharedPreferences(SESSION_PREFERENCES, android.content.Context.MODE_PRIVATE);
        long timeout = sessionTimeoutPreferences.getLong(KEY_SESSION_TIMEOUT, -1);
        return timeout > 0 ? new Date(timeout) : null;

    }

    public void setSessionTimeout() {

        // Thirty minutes from now: a call at 10:00 stores the millisecond value for 10:30.
        setSessionTime(30);

    }

    /**
     * aLength is in minutes and is added to the current time with Calendar, so it may be negative
     * or span midnight.
     */
    public void setSessionTime(int aLength) {

        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, aLength);
        Date lDate = c.getTime();

        SharedPreferences.Editor spe = mContext.getSharedPreferences(SESSION_PREFERENCES, android.content.Context.MODE_PRIVATE).edit();

        spe.putLong(KEY_SESSION_TIMEOUT, lDate.getTime());
        spe.apply();

        Timber.d("Updated session timeout: " + lDate.toString());

        // updateSessionTimeoutHandler only cancels the pending runnable; the expiry itself is
        // enforced by isSignedIn comparing against the stored time.
        updateSessionTimeoutHandler(lDate);

    }

    public void clearSessionTimeout() {
        SharedPreferences.Editor spe = mContext.getSharedPreferences(SESSION_PREFERENCES, android.content.Context.MODE_PRIVATE).edit();
        spe.remove(KEY_SESSION_TIMEOUT);
        // commit writes synchronously, unlike the apply calls elsewhere.
        spe.commit();
        mHandler.removeCallbacks(mSessionTimeoutRunnable);
    }

    public boolean isSignedIn() {

        Timber.v("isSignedIn()");

        boolean signedIn = false;

        Date timeout = getSessionTimeout();

        // Checks run in order: an absent or past timeout fails first, then an empty NVR id; after
        // that either a cloud connection or a stored NVR session id is enough.
        if (timeout == null || timeout.before(new Date(System.currentTimeMillis()))) {

            Timber.v("isSignedIn() - false - timeout");

        } else if (TextUtils.isEmpty(getNvr().getId())) {

            Timber.v("isSignedIn() - false - getNvr().getId() = %s", getNvr().getId());

        } else if (isCloudConnection()) {

            Timber.v("isSignedIn() - true - isCloudConnection()");
            signedIn = true;

        } else if (getNvrSessionId() != null) {

            Timber.v("isSignedIn() - true - getNvrSessionId()");
            signedIn = true;

        } else {

            Timber.v("isSignedIn() - false");

        }

        return signedIn;

    }

    public String getNvrSessionId() {

        Timber.v("getNvrSessionId()");

        return getStringPreference(SESSION_PREFERENCES, KEY_JSESSION_ID, null);
    }

    public void setNvrSessionId(String aJSessionId) {
        setStringPreference(SESSION_PREFERENCES, KEY_JSESSION_ID, aJSessionId);
    }

    /**
     * Removes only the session id and leaves the rest of the session in place.
     */
    public void clearNvrSessionId() {
        removePreference(SESSION_PREFERENCES, KEY_JSESSION_ID);
    }

    public String getCameraAuthId() {
        return getStringPreference(SESSION_PREFERENCES, KEY_CAMERA_AUTH_ID, null);
    }

    public void setCameraAuthId(String aCameraAuthId) {
        setStringPreference(SESSION_PREFERENCES, KEY_CAMERA_AUTH_ID, aCameraAuthId);
    }

    public String getAirosSessionId() {
        return getStringPreference(SESSION_PREFERENCES, KEY_AIROS_SESSIONID, null);
    }

    public void setAirosSessionId(String aAirosSessionId) {
        setStringPreference(SESSION_PREFERENCES, KEY_AIROS_SESSIONID, aAirosSessionId);
    }

    public boolean useNvrTimeZone() {
        return getBooleanPreference(APPLICATION_PREFERENCES, KEY_USE_NVR_TIME_ZONE, false);
    }

    public void setUseNvrTimeZone(boolean aUseNvrTimeZone) {
        setBooleanPreference(APPLICATION_PREFERENCES, KEY_USE_NVR_TIME_ZONE, aUseNvrTimeZone);
    }

    public boolean useVideoOverHttp() {
        return getBooleanPreference(APPLICATION_PREFERENCES, KEY_USE_VIDEO_OVER_HTTP, false);
    }

    public void setUseVideoOverHttp(boolean aUseVideoOverHttp) {
        setBooleanPreference(APPLICATION_PREFERENCES, KEY_USE_VIDEO_OVER_HTTP, aUseVideoOverHttp);
    }

    public String getSsoAuthenticationToken() {
        return getStringPreference(SSO_SESSION_PREFERENCES, KEY_UBIC_AUTH, null);
    }

    public void setSsoAuthenticationToken(String ubicAuth) {
        // A null token removes the key instead of storing null.
        if (ubicAuth != null) {
            setStringPreference(SSO_SESSION_PREFERENCES, KEY_UBIC_AUTH, ubicAuth);
        } else {
            removePreference(SSO_SESSION_PREFERENCES, KEY_UBIC_AUTH);
        }
    }

    public SsoUser getSsoUser() {
        SsoUser retSsoUser = null;
        String ssoUserJSONString = getStringPreference(SSO_SESSION_PREFERENCES, KEY_SSO_USER, null);
        if (ssoUserJSONString != null) {
            try {
                JSONObject ssoUserJSON = new JSONObject(ssoUserJSONString);
                retSsoUser = new SsoUser(ssoUserJSON);
            } catch (Exception e) {
                Timber.e(e, null);
            }
        }

        return retSsoUser;
    }

    public void setSsoUser(SsoUser ssoUser) throws JSONException {
        // Only the version plus these five fields are kept; a null user deletes the stored entry.
        if (ssoUser != null) {
            JSONObject ssoUserJSONObject = new JSONObject();
            ssoUserJSONObject.put(JSON_SESSION_VERSION, 1);
            ssoUserJSONObject.put(SsoUser.JSON_SSO_UUID, ssoUser.getId());
            ssoUserJSONObject.put(SsoUser.JSON_SSO_FIRST_NAME, ssoUser.getFirstName());
            ssoUserJSONObject.put(SsoUser.JSON_SSO_LAST_NAME, ssoUser.getLastName());
            ssoUserJSONObject.put(SsoUser.JSON_SSO_USERNAME, ssoUser.getUsername());
            ssoUserJSONObject.put(SsoUser.JSON_SSO_EMAIL, ssoUser.getEmail());

            setStringPreference(SSO_SESSION_PREFERENCES, KEY_SSO_USER, ssoUserJSONObject.toString());
        } else {
            removePreference(SSO_SESSION_PREFERENCES, KEY_SSO_USER);
        }
    }

    public File getDownloadDirectory() {
        // Get the image directory
        File dcim = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM");
        File file;
        // Uses DCIM/UniFi Video when the DCIM folder exists, and otherwise a UniFi Video folder in
        // the public Pictures directory.
        if (dcim.exists()) {
            file = new File(dcim, "UniFi Video");
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "UniFi Video");
        }

        if (!file.exists()) {
            // A failed mkdirs is only logged, so the returned File may point to a directory that
            // does not exist.
            if (!file.mkdirs()) {
                Timber.w("Unable to create file path: %s", file.toString());
            }
        }

        return file;
    }

    @Override
    public String toString() {
        // The secure getters used here can migrate legacy values, so building this string may
        // write to preferences.
        return "Session{" +
                "mSessionClassId=" + mSessionClassId +
                ", mContext=" + mContext +
                ", id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", email='" + getEmail() + '\'' +
                ", apiKey='" + getApiKey() + '\'' +
                ", mobileKey='" + getMobileKey() + '\'' +
                ", mOriginalNetworkSSID='" + mOriginalNetworkSSID + '\'' +
                ", mAdmin=" + isAdmin() +
                ", mSuperAdmin=" + isSuperAdmin() +
                ", mNvr=" + getNvr() +
                ", mCameraPermissions=" + mCameraPermissions +
                ", mAccountManager=" + mAccountManager +
                ", useNvrTimeZone=" + useNvrTimeZone() +
                ", ubicAuth=" + getSsoAuthenticationToken() +
                ", ssoUser=" + getSsoUser() +
                '}';
    }

    /**
     * Each can* check calls isAdmin and isSuperAdmin first; with neither flag, a camera whose mask
     * is 0x19 passes read but fails modify, because 0x19 & 0x2 is 0.
     */
    public boolean canReadCamera(String aCameraId) {
        int permissions = getCameraPermissions(aCameraId);
        return (isAdmin() || isSuperAdmin() || (permissions & PERMISSION_READ) != 0);
    }

    public boolean canModifyCamera(String aCameraId) {
        int permissions = getCameraPermissions(aCameraId);
        return (isAdmin() || isSuperAdmin() || (permissions & PERMISSION_MODIFY) != 0);
    }

    public boolean canDeleteCamera(String aCameraId) {
        int permissions = getCameraPermissions(aCameraId);
        return (isAdmin() || isSuperAdmin() || (permissions & PERMISSION_DELETE) != 0);
    }

    public boolean canViewCamera(String aCameraId) {
        int permissions = getCameraPermissions(aCameraId);
        return (isAdmin() || isSuperAdmin() || (permissions & PERMISSION_VIEW) != 0);
    }

    public boolean canReadRecordings(String aCameraId) {
        int permissions = getCameraPermissions(aCameraId);
        return (isAdmin() || isSuperAdmin() || ((permissions & PERMISSION_RECORDING_READ) != 0));
    }

    public boolean canModifyRecordings(String aCameraId) {
        int permissions = getCameraPermissions(aCameraId);
        return (isAdmin() || isSuperAdmin() || ((permissions & PERMISSION_RECORDING_MODIFY) != 0));
    }

    public boolean canDeleteRecordings(String aCameraId) {
        int permissions = getCameraPermissions(aCameraId);
        return (isAdmin() || isSuperAdmin() || ((permissions & PERMISSION_RECORDING_DELETE) != 0));
    }

    /**
     * With the NVR time zone setting on, this needs a stored NVR that getNvr can return.
     */
    public TimeZone getTimeZone() {
        return (useNvrTimeZone()) ? getNvr().getTimeZone() : TimeZone.getDefault();
    }

    /**
     * True only when the chosen zone differs from the device zone, which can happen only while
     * useNvrTimeZone is on.
     */
    public boolean showTimeZone() {
        return !getTimeZone().equals(TimeZone.getDefault());
    }

    /**
     * Clears everything in SESSION_PREFERENCES at once, including secure values, NVR, endpoint,
     * session ids and timeout.
     */
    protected void resetSessionFlags() {

        mAccountManager.invalidateAuthToken(mContext.getString(R.string.unifiVideoAccount), getNvrSessionId());

        // Remove the timeout:
        mHandler.removeCallbacks(mSessionTimeoutRunnable);

        // Clearing the session should effectively reset the sign in status:
        SharedPreferences sessionPreferences = mContext.getSharedPreferences(SESSION_PREFERENCES, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sessionPreferences.edit();
        spe.clear();
        spe.commit();
    }

    /**
     * Removes both the SSO token and the stored SSO user.
     */
    protected void resetSsoSessionFlags() {
        SharedPreferences sessionPreferences = mContext.getSharedPreferences(SSO_SESSION_PREFERENCES, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sessionPreferences.edit();
        spe.clear();
        spe.commit();
    }

    /**
     * lDate is not used; the stored timestamp stands in for a scheduled callback.
     */
    private void updateSessionTimeoutHandler(Date lDate) {
        // Remove the old timeout method from the handler
        mHandler.removeCallbacks(mSessionTimeoutRunnable);
    }

    /**
     * Lets each getter pass back the matching setter, which re-stores a legacy value under its
     * secure key.
     */
    interface SecureMigrationListener {
        void onMigrateToSecure(String value);
    }

    /**
     * Falls back to the legacy plaintext key when key creation or decryption fails; when only a
     * legacy value exists, it is returned and also handed to the listener for migration.
     */
    private String getSecureValue(String keyString, String previousKeyString, SecureMigrationListener secureMigrationListener) {

        try {
            KeyStoreHelper.createKeys(mContext, keyString);
        } catch (Exception e) {
            return getStringPreference(Session.SESSION_PREFERENCES, previousKeyString, null);
        }

        String secureValue = getStringPreference(SESSION_PREFERENCES, keyString, null);
        if (secureValue != null) {
            try {
                return KeyStoreHelper.decrypt(keyString, secureValue);
            } catch (Exception e) {
                return getStringPreference(Session.SESSION_PREFERENCES, previousKeyString, null);
            }
        }

        // Reached only when no secure value is stored; a null legacy value means the field was
        // never set.
        String previousValue = getStringPreference(Session.SESSION_PREFERENCES, previousKeyString, null);
        if (previousValue != null) {
            secureMigrationListener.onMigrateToSecure(previousValue);
        }

        return previousValue;
    }

    /**
     * A null value deletes both keys; otherwise the value is encrypted under keyString and the
     * legacy entry removed, or, if encryption fails, stored as plaintext under the legacy key.
     */
    private void setSecureValue(String keyString, String previousKeyString, String value) {

        if (value == null) {
            removePreference(SESSION_PREFERENCES, keyString);
            removePreference(SESSION_PREFERENCES, previousKeyString);
            return;
        }

        try {
            KeyStoreHelper.createKeys(mContext, keyString);
            setStringPreference(SESSION_PREFERENCES, keyString, KeyStoreHelper.encrypt(keyString, value));
            removePreference(SESSION_PREFERENCES, previousKeyString);
        } catch (Exception e) {
            setStringPreference(Session.SESSION_PREFERENCES, previousKeyString, value);
        }
    }

    /**
     * A null value removes the key, so callers can clear a field by setting null.
     */
    private void setStringPreference(String preferencesName, String key, String value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(preferencesName, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedPreferences.edit();
        if (value != null) {
            spe.putString(key, value);
        } else {
            spe.remove(key);
        }
        spe.apply();
    }

    private String getStringPreference(String preferencesName, String key, String defaultValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(preferencesName, android.content.Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    private void setBooleanPreference(String preferencesName, String key, boolean value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(preferencesName, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedPreferences.edit();
        spe.putBoolean(key, value);
        spe.apply();
    }

    private boolean getBooleanPreference(String preferencesName, String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(preferencesName, android.content.Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }


    /**
     * apply is asynchronous on disk, but later reads through the same preferences see the removal
     * immediately.
     */
    private void removePreference(String preferencesName, String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(preferencesName, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedPreferences.edit();
        spe.remove(key);
        spe.apply();
    }

}
