/*
 * Logs a user in to an NVR and builds up the shared Session through three chained network calls.
 * Each public login turns credentials or a ready JSON body into a request body and passes it to
 * the private login. That method clears old state, posts the login request and starts the Session.
 * It then fetches the server record to build an NVR, links it to an existing Device, rejects old
 * controller versions and stores the account. retrieveSettings finishes by reading the NVR time
 * zone for admins, and every outcome reaches the caller only through LoginCallback.
 */
package com.alvavia.unifivideo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.db.DeviceDB;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.entity.AuthenticationConstants;
import com.alvavia.unifivideo.entity.Device;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.exception.UnsupportedControllerVersionException;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.util.account.UnifiVideoAuthenticator;

import dagger.ObjectGraph;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SessionUtils {
    public static final String LOG_TAG = SessionUtils.class.getSimpleName();

    /**
     * Builds the body as {"email": username, "password": password} and also passes the credentials
     * on, so a successful login creates or updates the stored account. Any exception while
     * building the body is reported through onError instead of being thrown.
     */
    public static void login(final Context context, final String url, final String username,
                             final String password, final LoginCallback loginCallback) {
        try {
            JSONObject params = new JSONObject();
            params.put("email", username);
            params.put("password", password);
            login(context, url, username, password, JSONUtils.convertToTypedInput(params), loginCallback);
        } catch (final Exception e) {
            Timber.w(e, "Uncaught exception while trying to process login request. %s", e.getMessage());
            loginCallback.onError(e);
        }
    }

    /**
     * Sends a caller-built JSON body as is, with username and password passed as null, so the
     * private login skips storing the account and saves no auth token.
     */
    public static void login(final Context context, final String url, final JSONObject params, final LoginCallback loginCallback) {
        try {
            login(context, url, null, null, JSONUtils.convertToTypedInput(params), loginCallback);
        } catch (final Exception e) {
            Timber.w(e, "Uncaught exception while trying to process login request. %s", e.getMessage());
            loginCallback.onError(e);
        }
    }

    /**
     * Last step of the login chain: a non-admin session finishes at once with onSuccess, while an
     * admin session first fetches the NVR settings to set its time zone.
     */
    protected static void retrieveSettings(final Session session, final NVRService nvrService, final LoginCallback loginCallback) {
        if (!session.isAdmin()) {
            loginCallback.onSuccess();
            return;
        }

        try {
            nvrService
                    .settings()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<Response>() {
                        @Override
                        public void call(final Response response) {
                            try {
                                final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                                final StringBuilder builder = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    builder.append(line);
                                }
                                final String data = builder.toString();

                                // Expects a body shaped like
                                // {"data":[{"systemSettings":{"timeZone":"..."}}]} and reads only
                                // the first element of data; a missing key or an empty array
                                // throws and lands in the catch below.
                                final JSONObject responseJSON = new JSONObject(data);
                                final JSONArray responseArray = responseJSON.getJSONArray("data");
                                final JSONObject settingsJSON = responseArray.getJSONObject(0);
                                final JSONObject systemSettings = settingsJSON.getJSONObject("systemSettings");
                                // TimeZone.getTimeZone returns GMT for an id it does not recognise
                                // rather than failing.
                                final TimeZone timeZone = TimeZone.getTimeZone(systemSettings.getString("timeZone"));
                                session.getNvr().setTimeZone(timeZone);

                            } catch(final Exception e) {
                                Timber.w(e, "Caught exception while attempting to retrieve NVR settings. %s", e.getMessage());
                            }

                            // Runs whether or not the settings were parsed, so a bad settings body
                            // leaves the time zone unchanged but still completes the login; only a
                            // failed request reaches onError.
                            loginCallback.onSuccess();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            loginCallback.onError(throwable);
                        }
                    });
        } catch(final Exception e) {
            // Catches a failure while setting up the request, as opposed to an error delivered
            // through the Observable, and reports it the same way.
            loginCallback.onError(e);
        }
    }

    /**
     * Shared by both public login methods. When the caller supplied its own body, username and
     * password arrive as null; they then only feed NVR.generateNVRFromHost, and the account step
     * is skipped.
     */
    private static void login(final Context context, final String url, final String username, final String password,
                              final TypedInput data, final LoginCallback loginCallback) {
        final ObjectGraph applicationGraph = ((ObjectGraphProvider) context.getApplicationContext()).getObjectGraph();
        // Clearing happens before the request is even sent, so it takes effect even when the login
        // later fails.
        UniFiDatabaseHelper.clearOldUserData(context);

        final Session session = applicationGraph.get(Session.class);
        session.setEndpoint(url);

        final AccountManager accountManager = AccountManager.get(context);
        final NVRService nvrService = ((ObjectGraphProvider) context.getApplicationContext()).getObjectGraph().get(NVRService.class);
        // Removes any process-wide cookie handler; the JSESSIONID is instead read by hand from the
        // Set-Cookie headers of the server response further down.
        CookieHandler.setDefault(null);

        // Clears the old timeout and NVR session id before the login request, so none from an
        // earlier session survives if this login fails.
        session.clearSessionTimeout();
        session.clearNvrSessionId();

        final Observable<Response> retrofitClient = nvrService.login(data);
        // subscribeOn(Schedulers.io()) runs the request off the main thread, and observeOn
        // delivers this callback and every nested one on the Android main thread.
        retrofitClient.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(final Response result) {
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            String data = builder.toString();

                            final JSONObject responseJSON = new JSONObject(data);

                            // Starts the session from the login response, passing false, before
                            // anything else. onConnected then fires, but onSuccess or onError
                            // still follows, so a caller can see onConnected and later onError.
                            session.startSession(responseJSON, false);
                            loginCallback.onConnected();

                            // Nested inside the login callback, so the server record is requested
                            // only after the session has started.
                            nvrService.server()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(new Action1<Response>() {
                                        @Override
                                        public void call(final Response response) {
                                            try {
                                                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                                                StringBuilder builder = new StringBuilder();
                                                String line;
                                                while ((line = reader.readLine()) != null) {
                                                    builder.append(line);
                                                }
                                                final String data = builder.toString();

                                                Timber.d("server response: " + data);

                                                final JSONObject responseJSON = new JSONObject(data);
                                                JSONArray responseArray = responseJSON.getJSONArray("data");
                                                // The first element of the data array is taken as
                                                // the NVR record; an empty array throws and ends in
                                                // onError.
                                                JSONObject nvrJson = responseArray.getJSONObject(0);

                                                NVR nvr = NVR.generateNVRFromHost(nvrJson, url, username, password);

                                                // Check if user is re-adding an NVR device which should
                                                // associate this new NVR with its existing Device entry.
                                                SQLiteDatabase database = null;
                                                // Looks for a Device already tied to this
                                                // controller's UUID; on a match the new NVR takes
                                                // that Device id, so it reuses the existing entry.
                                                // The database is closed in finally even when the
                                                // lookup throws.
                                                try {
                                                    database = new UniFiDatabaseHelper(context).getReadableDatabase();
                                                    DeviceDB deviceDB = new DeviceDB(database);

                                                    Device device = deviceDB.findDeviceByControllerUuid(nvr.getUuid());
                                                    if (device != null) {
                                                        nvr.setDeviceId(device.getId());
                                                    }
                                                } finally {
                                                    UniFiDatabaseHelper.close(database);
                                                }

                                                // Controllers older than 3.1 are not supported
                                                String[] versions = nvr.getVersion().split("\\.");
                                                // Splits the version on dots and rejects a major
                                                // below 3 or exactly 3.0. For example "3.0.7" gives
                                                // [3, 0, 7] and fails, "2.9" fails on the major, and
                                                // "3.1.2" passes. A bare "3" with no dot, or a
                                                // non-numeric part, throws and reaches onError
                                                // through the catch below. Rejection returns before
                                                // setNvr, so the session keeps no NVR from this
                                                // call.
                                                if (Long.valueOf(versions[0]) < 3 || (Long.valueOf(versions[0]) == 3 && Long.valueOf(versions[1]) == 0)) {
                                                    loginCallback.onError(new UnsupportedControllerVersionException(nvr.getVersion()));
                                                    return;
                                                }
                                                session.setNvr(nvr);

                                                // Scans every Set-Cookie header for the JSESSIONID
                                                // cookie. If several match, the last one wins. If
                                                // none matches or parsing throws, the value stays
                                                // null and the login still continues.
                                                String jsessionId = null;
                                                try {
                                                    List<Header> headers = response.getHeaders();
                                                    for (Header header : headers) {
                                                        if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                                                            for (HttpCookie cookie : HttpCookie.parse(header.getValue())) {
                                                                if (cookie.getName().equals(AuthenticationConstants.JSESSIONID)) {
                                                                    Timber.d("%s cookie received", AuthenticationConstants.JSESSIONID);
                                                                    jsessionId = cookie.getValue();
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (final Exception e) {
                                                    Timber.w(e, "Unable to parse headers on /server request.");
                                                }

                                                // Only the username-and-password path stores an
                                                // account; a caller-built body goes straight to
                                                // retrieveSettings.
                                                if (username != null && password != null) {
                                                    Account[] accountArray = accountManager.getAccountsByType(context.getString(R.string.unifiVideoAccount));
                                                    Account account = null;
                                                    for (Account acct : accountArray) {
                                                        // Accounts of this app's type are matched by exact
                                                        // name against the NVR's account name, so logging in
                                                        // to the same NVR again updates its account instead
                                                        // of adding another.
                                                        if (acct.name.equals(nvr.getAccountName())) {
                                                            account = acct;
                                                            break;
                                                        }
                                                    }

                                                    // A missing account is created with the password,
                                                    // and an existing one only gets the new password.
                                                    // The user data below is written in both cases and
                                                    // overwrites earlier values.
                                                    if (account == null) {
                                                        account = new Account(nvr.getAccountName(), context.getString(R.string.unifiVideoAccount));
                                                        accountManager.addAccountExplicitly(account, password, null);
                                                    } else {
                                                        Timber.i("Attempting to update account password.");
                                                        accountManager.setPassword(account, password);
                                                    }
                                                    accountManager.setUserData(account, "username", username);
                                                    accountManager.setUserData(account, "url", url);
                                                    accountManager.setUserData(account, "nvrName", nvr.getName());
                                                    accountManager.setUserData(account, "nvrId", nvr.getId());
                                                    accountManager.setUserData(account, "nvrUuid", nvr.getUuid());
                                                    accountManager.setUserData(account, "ipAddress", nvr.getIpAddress());
                                                    Timber.d(nvr.toString());

                                                    // Stores the JSESSIONID as the auth token; this is
                                                    // null when no such cookie was found.
                                                    accountManager.setAuthToken(account, UnifiVideoAuthenticator.AUTH_TOKEN_TYPE, jsessionId);
                                                }
                                                // Called only after setNvr, because retrieveSettings
                                                // writes the time zone into session.getNvr().
                                                retrieveSettings(session, nvrService, loginCallback);
                                            } catch(final Exception e) {
                                                Timber.w(e, "Caught exception while trying to retrieve NVR information. %s", e.getMessage());
                                                loginCallback.onError(e);
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            // Network errors at either stage go straight to the
                                            // caller, with no retry.
                                            loginCallback.onError(throwable);
                                        }
                                    });
                        } catch(final Exception e) {
                            Timber.w(e, "Caught exception while trying to process login request. %s", e.getMessage());
                            loginCallback.onError(e);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        loginCallback.onError(throwable);
                    }
                });
    }

    /**
     * Receives the result of a login attempt. Callbacks from the network chain arrive on the
     * Android main thread, while errors raised while building the request arrive on the caller's
     * thread.
     */
    public static interface LoginCallback {
        /**
         * Receives failures from building the request, from the network, from parsing, or an
         * UnsupportedControllerVersionException.
         */
        public void onError(final Throwable throwable);
        /**
         * Fires once the login response has started the session, before the NVR record is fetched.
         */
        public void onConnected();
        /**
         * Fires when the chain completes, including when an admin's settings body could not be
         * parsed.
         */
        public void onSuccess();
    }
}
