// Stands in for the app's photo storage (signed upload URLs, HTTPS PUT of the image, public GET):
// the JDK's HTTPS server on 127.0.0.1 with a self-signed certificate made by keytool at start,
// objects kept in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class PhotoStorage {

    // A signed upload URL is valid for 15 minutes.
    private static final long URL_LIFETIME = 15L * 60 * 1000;

    private final HttpsServer server;
    private final SSLContext clientContext;
    private final byte[] signingKey = new byte[32];
    private final Map<String, Stored> objects = new ConcurrentHashMap<>();

    private static final class Stored {
        final String type;
        final byte[] data;

        Stored(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private PhotoStorage(HttpsServer server, SSLContext clientContext) {
        this.server = server;
        this.clientContext = clientContext;
        new SecureRandom().nextBytes(signingKey);
    }

    static PhotoStorage start() throws Exception {
        char[] password = hex(randomBytes(16)).toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        Path dir = Files.createTempDirectory("standin-storage");
        Path file = dir.resolve("storage.p12");
        try {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "storage",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            try (InputStream in = new FileInputStream(file.toFile())) {
                keys.load(in, password);
            }
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }

        // SunJSSE on both sides, whatever provider a test framework put first.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("storage", keys.getCertificate("storage"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        PhotoStorage storage = new PhotoStorage(server, clientContext);
        server.createContext("/", storage::handle);
        server.start();
        return storage;
    }

    String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    SSLContext clientContext() {
        return clientContext;
    }

    void stop() {
        server.stop(0);
    }

    /**
     * URL to PUT the object at path (e.g. "user/thumbs/a.jpg"); without its query it is the
     * object's public URL.
     */
    String signedPutUrl(String path) {
        long expires = System.currentTimeMillis() + URL_LIFETIME;
        return url() + path + "?expires=" + expires + "&signature=" + sign("/" + path, expires);
    }

    private String sign(String path, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return hex(mac.doFinal(("PUT\n" + path + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        Stored stored = null;
        switch (exchange.getRequestMethod()) {
            case "PUT":
                status = validSignature(path, exchange.getRequestURI().getRawQuery()) ? 200 : 403;
                byte[] data = exchange.getRequestBody().readAllBytes();
                if (status == 200) {
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    objects.put(path, new Stored(type != null ? type : "application/octet-stream", data));
                }
                break;
            case "GET":
                stored = objects.get(path);
                status = stored != null ? 200 : 404;
                break;
            default:
                status = 405;
        }
        if (stored != null) {
            exchange.getResponseHeaders().set("Content-Type", stored.type);
            exchange.sendResponseHeaders(200, stored.data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(stored.data);
            }
        } else {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        }
    }

    private boolean validSignature(String path, String query) {
        if (!path.startsWith("/user/") || query == null) {
            return false;
        }
        String expires = null;
        String signature = null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("expires=")) expires = pair.substring(8);
            if (pair.startsWith("signature=")) signature = pair.substring(10);
        }
        if (expires == null || signature == null) {
            return false;
        }
        long until;
        try {
            until = Long.parseLong(expires);
        } catch (NumberFormatException e) {
            return false;
        }
        return until >= System.currentTimeMillis() && MessageDigest.isEqual(
                sign(path, until).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
