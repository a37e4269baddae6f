/*
 * Stand-in for the site https://explorer-app.example/, which this machine cannot reach: an HTTPS
 * server on 127.0.0.1:443 for the parts the app calls. app-auth.php plays the provider's sign-in
 * (begin) and the PKCE code exchange; offline-maps.php lists the map files it holds, which it
 * serves from /offline/ with HTTP Range. Its one map is a blank PMTiles v3 archive that it makes
 * itself. The build's hosts file and certificate point the app's own URLs here.
 */
package com.drarorix.explorer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Site {
    private static HttpsServer server;
    /** Issued codes, each with its challenge and state, until exchanged once. */
    private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final byte[] archive = blankArchive();
    private static final String archiveSha = hex(sha256(archive));
    public static final String MAP_ID = archiveSha.substring(0, 24);

    private Site() {}

    /** Starts once per JVM; the certificate is the one the JVM trusts through javax.net.ssl.trustStore. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, random);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/app-auth.php", Site::auth);
        server.createContext("/api/offline-maps.php", Site::catalogue);
        server.createContext("/offline/", Site::mapFile);
        server.start();
    }

    private static void auth(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if ("begin".equals(query.get("action"))) {
                String challenge = query.get("challenge"), state = query.get("state");
                if (challenge == null || challenge.isEmpty() || state == null || state.isEmpty()) { send(exchange, 400, "Missing challenge or state."); return; }
                String code = b64(bytes(32));
                codes.put(code, new String[] {challenge, state});
                exchange.getResponseHeaders().set("Location", "com.drarorix.explorer://auth/callback?code=" + code
                        + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else if ("exchange".equals(query.get("action")) && "POST".equals(exchange.getRequestMethod())) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] issued = codes.remove(body.optString("code"));
                String verifier = body.optString("verifier");
                if (issued == null || !issued[1].equals(body.optString("state"))
                        || !issued[0].equals(b64(sha256(verifier.getBytes(StandardCharsets.US_ASCII))))) {
                    send(exchange, 400, "Sign-in refused.");
                    return;
                }
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + hex(bytes(16)) + "; path=/");
                send(exchange, 200, "{\"ok\":true}");
            } else {
                send(exchange, 400, "Unknown action.");
            }
        } catch (Exception badRequest) {
            send(exchange, 400, "Bad request.");
        }
    }

    private static void catalogue(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            Double.parseDouble(query.get("lat"));
            Double.parseDouble(query.get("lon"));
            JSONObject map = new JSONObject().put("id", MAP_ID).put("name", "Blank placeholder map")
                    .put("bytes", archive.length).put("sha256", archiveSha);
            send(exchange, 200, new JSONObject().put("maps", new JSONArray().put(map)).toString());
        } catch (Exception badArea) {
            send(exchange, 400, "lat and lon are required.");
        }
    }

    private static void mapFile(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/offline/" + MAP_ID + ".pmtiles")) { send(exchange, 404, "No such map."); return; }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0, end = archive.length - 1, status = 200;
        if (range != null) {
            // Only one range is read, either bytes=start- or bytes=start-end. HTTP also allows a
            // suffix range such as bytes=-500, which asks for the last 500 bytes, and a list of
            // ranges; here both get 416, where an HTTP server would serve the suffix and would
            // answer a list with the parts or the whole file.
            Matcher bytes = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (!bytes.matches() || Long.parseLong(bytes.group(1)) >= archive.length) { send(exchange, 416, "Range not satisfiable."); return; }
            start = Integer.parseInt(bytes.group(1));
            if (!bytes.group(2).isEmpty()) end = (int) Math.min(end, Long.parseLong(bytes.group(2)));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + archive.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) { out.write(archive, start, end - start + 1); }
    }

    /** A PMTiles v3 archive that holds no tiles: the 127-byte header, an empty root directory and a roads layer in its metadata. */
    private static byte[] blankArchive() {
        byte[] metadata = "{\"name\":\"Blank placeholder map\",\"vector_layers\":[{\"id\":\"roads\",\"fields\":{}}]}".getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(127 + 1 + metadata.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("PMTiles".getBytes(StandardCharsets.US_ASCII)).put((byte) 3);
        // Root directory, metadata, leaf directories, tile data: offset and length each.
        out.putLong(127).putLong(1).putLong(128).putLong(metadata.length)
                .putLong(128 + metadata.length).putLong(0).putLong(128 + metadata.length).putLong(0);
        out.putLong(0).putLong(0).putLong(0); // addressed tiles, tile entries, tile contents
        out.put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 1); // clustered, no compression twice, vector tiles
        out.put((byte) 0).put((byte) 14); // zoom range
        out.putInt(-1800000000).putInt(-850000000).putInt(1800000000).putInt(850000000);
        out.put((byte) 0).putInt(0).putInt(0); // centre
        out.put((byte) 0); // an empty root directory: zero entries
        out.put(metadata);
        return out.array();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static byte[] bytes(int count) { byte[] value = new byte[count]; random.nextBytes(value); return value; }
    private static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }

    private static byte[] sha256(byte[] value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 255));
        return text.toString();
    }
}
