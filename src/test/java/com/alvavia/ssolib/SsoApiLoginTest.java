/*
 * Runs SsoApi.login against an HttpServer started fresh for each test on a free port. Its login
 * handler reads the JSON body and answers either 200 with a user JSON and a UBIC_AUTH cookie, or
 * 499 for "guarded" without the right token. The API is pointed at the server through a system
 * property, and login() pumps the Robolectric main looper until the callback fires. After each
 * test the property and the default CookieHandler are reset and the server is stopped.
 */
package com.alvavia.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback;
import com.alvavia.ssolib.models.SsoUser;
import com.alvavia.ssolib.net.UbiquitiCookieStore;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SsoApi.login against an SSO server on 127.0.0.1: one account plain, one with two-factor auth
 * (answered 499 until the token is sent).
 */
@RunWith(RobolectricTestRunner.class)
public class SsoApiLoginTest {

    private HttpServer mServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; the actual port is read back from getAddress for the base
        // URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/sso/v1/login", exchange -> {
            JSONObject request;
            try (InputStream in = exchange.getRequestBody()) {
                // With the "\\A" delimiter the Scanner returns the whole stream as one token,
                // which must be a JSON object.
                request = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (Exception e) {
                // HttpHandler.handle may only throw IOException, so body read and JSON errors are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
            String user = request.optString("user");
            int code;
            String body;
            // Only "guarded" needs the token; any other user, including a missing one (optString
            // gives ""), gets 200.
            if ("guarded".equals(user) && !"123456".equals(request.optString("token"))) {
                code = 499;
                body = "{\"error\":\"2fa required\"}";
            } else {
                code = 200;
                body = "{\"uuid\":\"u-1\",\"username\":\"" + user + "\",\"first_name\":\"Ada\","
                        + "\"last_name\":\"Lovelace\",\"email\":\"ada@example.com\"}";
                // The cookie value embeds the user name, so a test can tell which login set it.
                exchange.getResponseHeaders().add("Set-Cookie", "UBIC_AUTH=token-" + user + "; Path=/; HttpOnly");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact body length is declared before the body is written, and closing the stream
            // ends the exchange.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        // The URL is built after start() so that it carries the port actually bound.
        System.setProperty(SsoApi.BASE_URL_PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/sso/v1/");
    }

    @After
    public void stopServer() {
        System.clearProperty(SsoApi.BASE_URL_PROPERTY);
        // setDefault(null) removes the process-wide handler the first test installs, so its cookie
        // store does not carry into the next test.
        CookieHandler.setDefault(null);
        mServer.stop(0);
    }

    @Test
    public void loginReturnsUserAndKeepsAuthCookie() throws Exception {
        // As SsoFragment does: SSO cookies land in the app's cookie store.
        UbiquitiCookieStore cookieStore = new UbiquitiCookieStore(RuntimeEnvironment.getApplication());
        // ACCEPT_ALL keeps the server's cookie whatever its host.
        CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        SsoApi api = SsoApi.getNewSsoApi(BaseApi.ENVIRONMENT.PRODUCTION);

        Result result = login(api, "ada", null);

        assertNull(result.error);
        assertEquals("u-1", result.user.getId());
        assertEquals("ada", result.user.getUsername());
        assertEquals("Lovelace", result.user.getLastName());
        // SsoFragment takes the SSO token from the store; it is kept in the app's storage.
        assertTrue(hasCookie(cookieStore, "UBIC_AUTH", "token-ada"));
        // A second store built over the same application only finds the cookie if the first one
        // wrote it to storage outside itself.
        assertTrue(hasCookie(new UbiquitiCookieStore(RuntimeEnvironment.getApplication()), "UBIC_AUTH", "token-ada"));
    }

    @Test
    public void twoFactorAccountAnswers499UntilTokenIsSent() throws Exception {
        // No CookieHandler is installed here; only the status codes and the user are checked.
        SsoApi api = SsoApi.getNewSsoApi(BaseApi.ENVIRONMENT.PRODUCTION);

        Result first = login(api, "guarded", null);
        assertNull(first.user);
        // On 499 the callback gets the exception with the HTTP response, and user stays null.
        assertEquals(499, first.error.getResponse().getResponseCode());

        // The same account with the expected token gets 200.
        Result second = login(api, "guarded", "123456");
        assertNull(second.error);
        assertEquals("guarded", second.user.getUsername());
    }

    private static boolean hasCookie(UbiquitiCookieStore store, String name, String value) {
        // Cookies match on name and value only; domain and path are ignored.
        for (HttpCookie cookie : store.getCookies()) {
            if (name.equals(cookie.getName()) && value.equals(cookie.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static class Result implements SimpleUbiquitiCallback<SsoUser> {
        /**
         * login() polls done; each onComplete stores its field before setting done, so once done
         * is true the user or the error is set.
         */
        volatile boolean done;
        SsoUser user;
        UbiquitiException error;

        @Override
        public void onComplete(SsoUser result) {
            user = result;
            done = true;
        }

        @Override
        public void onComplete(UbiquitiException exception) {
            error = exception;
            done = true;
        }
    }

    // The callback comes back on this (main) looper, so it is run until the answer is there.
    private static Result login(SsoApi api, String user, String token) throws InterruptedException {
        Result result = new Result();
        api.login(user, "secret", token, result);
        // At most 1000 rounds of a 10 ms sleep plus a looper idle, about 10 s. The sleep lets the
        // request run elsewhere, and idle runs whatever it posted to the main looper.
        for (int i = 0; i < 1000 && !result.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails here with a message instead of later on null fields.
        assertTrue("no answer from SsoApi", result.done);
        return result;
    }
}
