package com.elvalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvalio.utils.JsonConverter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import backend.StandInBackend;

/**
 * Starts the stand-in backend once per test run, points the app at it, and waits for replies.
 */
public final class TestBackend {

    private static StandInBackend backend;

    private TestBackend() {
    }

    /** Starts it on the port of the app's api.url setting, which the build points at this machine. */
    public static synchronized StandInBackend start() throws Exception {
        // Started once per JVM, and later calls return the same backend; it is synchronized so
        // parallel callers start only one.
        if (backend == null) {
            backend = StandInBackend.start(URI.create(GlobalApp.API_URL).getPort());
            // Every HttpsURLConnection then trusts the backend's certificate, so tests that swap
            // the factory must put it back.
            HttpsURLConnection.setDefaultSSLSocketFactory(backend.sslContext().getSocketFactory());
        }
        return backend;
    }

    /** Runs the main looper until the condition holds (the replies arrive on it). */
    public static void waitFor(BooleanSupplier condition) {
        // Fails with "timed out" after 30 s of wall-clock time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives replies from other threads time to be posted before the
                // next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs whatever the reply queued behind the work that satisfied the
        // condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One request straight to the backend, for another user's side: {status, body}. */
    public static JsonObject call(String method, String path, String token, String json) throws Exception {
        // start() must have run first, since backend is null before that.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("token", token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        JsonObject result = new JsonObject();
        result.addProperty("status", code);
        // Errors and 204 replies get no "body" key, so callers that read it get null.
        if (code < 300 && code != 204) {
            // The "\\A" delimiter reads the whole stream as a single token.
            result.add("body", JsonParser.parseString(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()));
        }
        return result;
    }

    /** A new user with a username: {token, user}. */
    public static JsonObject newUser(String username) throws Exception {
        // A random code signs in a new user every time.
        JsonObject login = call("POST", "auth/phone", null, "{\"code\":\"" + UUID.randomUUID() + "\"}").getAsJsonObject("body");
        String token = login.get("token").getAsString();
        // The reply's status is not checked.
        call("PUT", "me/username", token, "{\"username\":\"" + username + "\"}");
        return login;
    }

    /**
     * Signs the app in as a new user with a username: stores its token and profile. It has no
     * photo or age range, so the launcher would send it to onboarding page 2.
     */
    public static JsonObject signIn(String username) throws Exception {
        JsonObject login = newUser(username);
        GlobalApp.savePreference("elvalio_token", login.get("token").getAsString());
        GlobalApp.saveProfile(JsonConverter.toProfile(
                call("GET", "me", login.get("token").getAsString(), null).getAsJsonObject("body")));
        return login;
    }
}
