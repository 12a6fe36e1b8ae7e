/*
 * Keeps HTTP cookies across process restarts: each change to the in-memory store (add, a remove
 * that removed something, removeAll) rewrites the whole cookie list as one JSON array under a
 * single preferences key, and the constructor reads that array back. Reads go straight to the
 * in-memory store. Every public method is synchronized on the instance, so each save writes the
 * list as the store holds it at that moment.
 */
package com.alvavia.ssolib.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Cookie store for the SSO requests (set through a CookieManager as the default CookieHandler).
 * Cookies are held in a java.net in-memory store and written to the app's shared preferences after
 * every change, so the SSO session cookie outlives the process.
 */
public class UbiquitiCookieStore implements CookieStore {

    private static final String PREFERENCES_NAME = "ubiquiti_cookie_store";
    private static final String KEY_COOKIES = "cookies";

    private static final String JSON_NAME = "name";
    private static final String JSON_VALUE = "value";
    private static final String JSON_DOMAIN = "domain";
    private static final String JSON_PATH = "path";
    private static final String JSON_SECURE = "secure";
    private static final String JSON_VERSION = "version";
    // Absolute expiry time in ms, -1 for a cookie that lasts for the session.
    private static final String JSON_EXPIRES = "expires";

    private final SharedPreferences mPreferences;
    /**
     * The CookieManager only supplies a default in-memory store; it is not installed as a handler
     * here.
     */
    private final CookieStore mStore = new CookieManager().getCookieStore();

    public UbiquitiCookieStore(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Loaded at construction so saved cookies are sent with the first request.
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        mStore.add(uri, cookie);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return mStore.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return mStore.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = mStore.remove(uri, cookie);
        if (removed) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = mStore.removeAll();
        // Saved even when nothing was removed, so the stored list is emptied too.
        save();
        return removed;
    }

    private void save() {
        JSONArray jCookies = new JSONArray();
        long now = System.currentTimeMillis();
        try {
            // getCookies leaves out cookies that have expired.
            for (HttpCookie cookie : mStore.getCookies()) {
                JSONObject jCookie = new JSONObject();
                jCookie.put(JSON_NAME, cookie.getName());
                jCookie.put(JSON_VALUE, cookie.getValue());
                jCookie.put(JSON_DOMAIN, cookie.getDomain());
                jCookie.put(JSON_PATH, cookie.getPath());
                jCookie.put(JSON_SECURE, cookie.getSecure());
                jCookie.put(JSON_VERSION, cookie.getVersion());
                // Max-age counts from when the cookie was set, so it is stored as an absolute
                // time: max-age 3600 saved at time T becomes T + 3600000.
                jCookie.put(JSON_EXPIRES, cookie.getMaxAge() < 0 ? -1 : now + cookie.getMaxAge() * 1000);
                jCookies.put(jCookie);
            }
        } catch (JSONException e) {
            Timber.w(e, e.getMessage());
            return;
        }
        // The whole list replaces the earlier string; apply writes it asynchronously.
        mPreferences.edit().putString(KEY_COOKIES, jCookies.toString()).apply();
    }

    private void load() {
        String stored = mPreferences.getString(KEY_COOKIES, null);
        if (stored == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            JSONArray jCookies = new JSONArray(stored);
            for (int i = 0; i < jCookies.length(); i++) {
                JSONObject jCookie = jCookies.getJSONObject(i);
                // An entry without expires throws, which ends loading through the catch; cookies
                // read before it stay loaded.
                long expires = jCookie.getLong(JSON_EXPIRES);
                // Expired entries are skipped, while -1 marks a session cookie and is kept.
                if (expires >= 0 && expires <= now) {
                    continue;
                }
                // A name is required; a missing value becomes an empty string.
                HttpCookie cookie = new HttpCookie(jCookie.getString(JSON_NAME), jCookie.optString(JSON_VALUE));
                cookie.setDomain(jCookie.optString(JSON_DOMAIN, null));
                cookie.setPath(jCookie.optString(JSON_PATH, null));
                cookie.setSecure(jCookie.optBoolean(JSON_SECURE));
                cookie.setVersion(jCookie.optInt(JSON_VERSION));
                // The remaining lifetime is recomputed, rounding down: expires 90500 ms from now
                // gives a max-age of 90 s.
                cookie.setMaxAge(expires < 0 ? -1 : (expires - now) / 1000);
                // Added without a URI: the store finds it again by its domain.
                mStore.add(null, cookie);
            }
        } catch (JSONException e) {
            Timber.w(e, e.getMessage());
        }
    }
}
