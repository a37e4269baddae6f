/*
 * Exercises OfflineTransfer.download against a small HTTP server on a free loopback port, started
 * for each test, that serves the 200-byte map array under /map and answers as the mode field says.
 * Each test writes a partial file, then calls download with the full expected length and hooks
 * that do nothing. It then reads the file back or checks that an IOException was thrown. The
 * handler keeps the Range header in rangeAsked so a test can see where the client asked to resume.
 */
package com.drarorix.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OfflineTransferTest {
    private static final OfflineTransfer.Hooks NONE = new OfflineTransfer.Hooks() {
        @Override public void check() {}
        @Override public void connection(HttpURLConnection connection) {}
        @Override public void progress(long bytesReceived) {}
    };
    private final byte[] map = new byte[200];
    private HttpServer server;
    private File part;
    /** How the test's server answers: "range" honours Range, "whole" ignores it, "badRange" and "oversized" misbehave. */
    private volatile String mode;
    private volatile String rangeAsked;

    @Before public void serve() throws IOException {
        // Byte i holds i, so any offset error in a resumed file shows up as a content mismatch.
        for (int i = 0; i < map.length; i++) map[i] = (byte) i;
        part = File.createTempFile("map", ".part");
        part.deleteOnExit();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/map", exchange -> {
            rangeAsked = exchange.getRequestHeaders().getFirst("Range");
            // The offset is every digit left in the Range header, so "bytes=50-" gives 50. In
            // whole and oversized modes, or with no header, it stays 0 and the full body goes out.
            int from = rangeAsked != null && !"whole".equals(mode) && !"oversized".equals(mode) ? Integer.parseInt(rangeAsked.replaceAll("\\D", "")) : 0;
            byte[] body = "oversized".equals(mode) ? new byte[300] : Arrays.copyOfRange(map, from, map.length);
            // Only a resumed request gets Content-Range and a 206. badRange claims a total of 300
            // for a 200-byte map.
            if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-199/" + ("badRange".equals(mode) ? 300 : 200));
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    private void download() throws IOException {
        OfflineTransfer.download("http://127.0.0.1:" + server.getAddress().getPort() + "/map", part, map.length, NONE);
    }

    @Test public void partResumesOnA206AndRestartsOnA200() throws Exception {
        mode = "range";
        Files.write(part.toPath(), Arrays.copyOf(map, 50));
        download();
        assertEquals("bytes=50-", rangeAsked);
        assertArrayEquals(map, Files.readAllBytes(part.toPath()));

        mode = "whole";
        // Fifty zero bytes that match nothing: a 200 answer must replace them, not be appended
        // after them.
        Files.write(part.toPath(), new byte[50]);
        download();
        assertArrayEquals(map, Files.readAllBytes(part.toPath()));
    }

    @Test public void wrongRangeOrOversizedBodyFailsWithoutGrowingThePart() throws Exception {
        mode = "badRange";
        Files.write(part.toPath(), Arrays.copyOf(map, 50));
        assertThrows(IOException.class, this::download);
        assertEquals(50, part.length());

        mode = "oversized";
        Files.write(part.toPath(), new byte[0]);
        assertThrows(IOException.class, this::download);
        // oversized sends 300 bytes to a client told to expect 200, and the file must not end up
        // longer than 200.
        assertTrue(part.length() <= map.length);
    }
}
