// Stands in for the app's API server (every endpoint of GlobalApp, base URL GlobalApp.API_URL)
// and its photo storage: the JDK's HTTP server on localhost, state in memory (see Social and
// PhotoStorage).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import backend.Social.Account;
import backend.Social.Reply;

public final class StandInBackend {

    private final HttpServer server;
    private final PhotoStorage storage;
    private final Social social;

    private StandInBackend(HttpServer server, PhotoStorage storage) {
        this.server = server;
        this.storage = storage;
        this.social = new Social(storage);
    }

    /** Starts the HTTP API on port (0 = a free one) and the HTTPS photo storage on a free port. */
    public static StandInBackend start(int port) throws Exception {
        PhotoStorage storage = PhotoStorage.start();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInBackend backend = new StandInBackend(server, storage);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    /** The value for GlobalApp.API_URL (system property api.url). */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Trusts the storage's self-signed certificate, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext sslContext() {
        return storage.clientContext();
    }

    /** Test hook: the app cannot make a user admin (needed for freeze). */
    public void setAdmin(String userId, boolean admin) {
        synchronized (social) {
            existing(userId).admin = admin;
        }
    }

    /** Test hook: receipts are never verified here, so only a test makes a user Gold. */
    public void setGold(String userId, boolean gold) {
        synchronized (social) {
            existing(userId).gold = gold;
        }
    }

    private Account existing(String userId) {
        Account account = social.accountById(userId);
        if (account == null) throw new IllegalArgumentException("no such user " + userId);
        return account;
    }

    public void stop() {
        server.stop(0);
        storage.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API      " + backend.url());
        System.out.println("Storage  " + backend.storage.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", -1);
            JsonObject body = body(exchange);
            synchronized (social) {
                reply = route(method, path, exchange.getRequestHeaders().getFirst("token"), body);
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | ClassCastException | NumberFormatException e) {
            reply = Reply.error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        if (reply.status == 204) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object body (Ion setJsonObjectBody) or form fields (Ion setBodyParameter). */
    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        JsonObject body = new JsonObject();
        if (text.isEmpty()) {
            return body;
        }
        if (type.contains("x-www-form-urlencoded")) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    body.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return body;
        }
        JsonElement json = JsonParser.parseString(text);
        return json.isJsonObject() ? json.getAsJsonObject() : body;
    }

    private static boolean is(String[] path, String... pattern) {
        if (path.length != pattern.length) return false;
        for (int i = 0; i < path.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) return false;
        }
        return true;
    }

    private Reply route(String method, String[] p, String token, JsonObject body) {
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT"), delete = method.equals("DELETE");
        if (post && is(p, "auth", "phone")) return social.login(body);
        Account me = social.account(token);
        if (me == null) return Reply.error(401, "unknown token");

        if (post && is(p, "auth", "logout")) return social.logout(token);
        if (get && is(p, "me")) return social.me(me);
        if (put && is(p, "me")) return social.patch(me, body);
        if (delete && is(p, "me")) return social.deleteAccount(me);
        if (put && is(p, "me", "settings")) return social.patch(me, body);
        if (put && is(p, "me", "username")) return social.setUsername(me, body);
        if (get && is(p, "me", "blocks")) return social.blocks(me);
        if (post && is(p, "me", "push-token")) return social.pushToken(me, body);
        if (post && is(p, "me", "receipt")) return social.receipt(me, body);
        if (get && p.length >= 3 && p[0].equals("storage") && p[1].equals("signed-url")) {
            return social.signedUrl(String.join("/", Arrays.copyOfRange(p, 2, p.length)));
        }

        if (get && is(p, "posts")) return social.feed(me, "all", null);
        if (get && is(p, "posts", "following")) return social.feed(me, "following", null);
        if (get && is(p, "posts", "users", "*")) return social.feed(me, "user", p[2]);
        if (post && is(p, "posts")) return social.createPost(me, body);
        if (delete && is(p, "posts", "*")) return social.deletePost(me, p[1]);
        if ((post || delete) && is(p, "posts", "*", "reactions")) return social.react(me, p[1], body, post);
        if (post && is(p, "posts", "*", "boost")) return social.boost(me, p[1]);
        if (post && is(p, "posts", "*", "notifications")) return social.togglePostNotifications(me, p[1]);
        if (post && is(p, "posts", "*", "reports")) return social.report(me, "post", p[1], body);
        if (get && is(p, "posts", "*", "comments")) return social.comments(me, p[1], null);
        if (post && is(p, "posts", "*", "comments")) return social.addComment(me, p[1], null, body);

        if (get && p.length >= 3 && p[0].equals("users") && p[1].equals("search")) {
            return social.search(me, String.join("/", Arrays.copyOfRange(p, 2, p.length)));
        }
        if (get && is(p, "users", "*")) return social.user(me, p[1]);
        if (get && is(p, "users", "*", "followers")) return social.followers(me, p[1]);
        if (get && is(p, "users", "*", "following")) return social.following(me, p[1]);
        if (get && is(p, "users", "*", "messages")) return social.userMessages(me, p[1]);
        if ((post || delete) && is(p, "users", "*", "blocks")) return social.block(me, p[1], post);
        if (post && is(p, "users", "*", "freeze")) return social.freeze(me, p[1]);
        if (post && is(p, "users", "*", "reports")) return social.report(me, "user", p[1], body);
        if ((post || delete) && is(p, "follows", "*")) return social.follow(me, p[1], post);

        if (post && is(p, "messages")) return social.sendMessage(me, body);
        if (delete && is(p, "messages", "*")) return social.deleteMessage(me, p[1]);
        if (post && is(p, "messages", "*", "reports")) return social.report(me, "message", p[1], body);
        if (post && is(p, "messages", "*", "answer")) return social.answer(me, p[1], body);
        if (post && is(p, "messages", "*", "reveal")) return social.reveal(me, p[1]);
        if (get && is(p, "messages", "*", "comments")) return social.comments(me, null, p[1]);
        if (post && is(p, "messages", "*", "comments")) return social.addComment(me, null, p[1], body);

        if (get && is(p, "notifications")) return social.notifications(me, null);
        if (get && is(p, "notifications", "followers")) return social.notifications(me, "FOLLOW");
        if (get && is(p, "notifications", "messages")) return social.notifications(me, "MESSAGE");
        if (get && is(p, "notifications", "count")) return social.unreadCount(me);
        if (delete && is(p, "notifications", "*")) return social.deleteNotification(me, p[1]);
        return Reply.error(404, "no such endpoint");
    }
}
