/*
 * Checks OfflineFiles: validate must accept a file that matches its size, hash and header and must
 * name each mismatch in its message, and range must clamp or refuse byte ranges as serve expects.
 */
package com.drarorix.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class OfflineFilesTest {
    @Test public void validateRefusesAWrongSizeHeaderOrHash() throws Exception {
        // A 200-byte file made of the header bytes followed by zeros.
        byte[] map = Arrays.copyOf("PMTiles\3".getBytes("US-ASCII"), 200);
        File file = File.createTempFile("map", ".pmtiles");
        file.deleteOnExit();
        Files.write(file.toPath(), map);
        String sha = OfflineFiles.sha256(file);
        OfflineFiles.validate(file, 200, sha);
        assertEquals("Download is incomplete. Please retry.", assertThrows(IOException.class, () -> OfflineFiles.validate(file, 201, sha)).getMessage());
        assertEquals("Download verification failed. Please retry.", assertThrows(IOException.class, () -> OfflineFiles.validate(file, 200, "0".repeat(64))).getMessage());
        // Byte 7 is changed and the hash recomputed, so only the header check can fail.
        map[7] = 2;
        Files.write(file.toPath(), map);
        assertEquals("Invalid map download. Please retry.", assertThrows(IOException.class, () -> OfflineFiles.validate(file, 200, OfflineFiles.sha256(file))).getMessage());
    }

    @Test public void rangeClampsTheEndAndRefusesStartsAtTheLengthAndSuffixes() throws Exception {
        // An end past the file is clamped to the last byte, 999.
        assertArrayEquals(new long[] {900, 999}, OfflineFiles.range("bytes=900-5000", 1000));
        assertArrayEquals(new long[] {0, 999}, OfflineFiles.range(null, 1000));
        // A start at the length and suffix ranges such as bytes=-500 are refused, which serve
        // answers with 416.
        assertThrows(IOException.class, () -> OfflineFiles.range("bytes=1000-", 1000));
        assertThrows(IOException.class, () -> OfflineFiles.range("bytes=-500", 1000));
    }
}
