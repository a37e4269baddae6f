/*
 * Static checks for offline map files: an id format, a streamed SHA-256, validation of a finished
 * download, and parsing and serving of single HTTP byte ranges. validate runs the cheap size and
 * format checks first, then reads the header, and hashes the whole file last. range yields a start
 * and an inclusive end, while stream takes a start and a byte count.
 */
package com.drarorix.explorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;

/** File safety rules for offline map downloads. */
public final class OfflineFiles {
  /**
   * 250 MiB, which is 262,144,000 bytes. The same cap bounds OfflineTransfer.download.
   */
  public static final long MAX_BYTES = 250L * 1024L * 1024L;
  private OfflineFiles() {}

  public static boolean validId(final String id) {
    // Requires exactly 24 lowercase hex characters; uppercase or any other length fails.
    return id != null && id.matches("[a-f0-9]{24}");
  }

  public static String sha256(final File file) throws Exception {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // Reads in 64 KiB chunks so the file is never held in memory. The 32-byte digest becomes 64
    // lowercase hex characters.
    try (final InputStream stream = new FileInputStream(file)) {
      final byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    final StringBuilder out = new StringBuilder();
    for (final byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 0xff));
    return out.toString();
  }

  public static void validate(final File file, final long expectedSize,
                              final String expectedSha) throws Exception {
    // Rejects before reading when the size is outside 127 to MAX_BYTES, the file length differs,
    // or the hash is not 64 lowercase hex characters. A size of at least 127 also keeps the 8-byte
    // header read from running short.
    if (expectedSize < 127 || expectedSize > MAX_BYTES || file.length() != expectedSize
        || expectedSha == null || !expectedSha.matches("[a-f0-9]{64}"))
      throw new IOException("Download is incomplete. Please retry.");
    try (final RandomAccessFile in = new RandomAccessFile(file, "r")) {
      final byte[] magic = new byte[8];
      in.readFully(magic);
      // The file must begin with the ASCII text PMTiles followed by the byte 3.
      final byte[] expected = new byte[] {
          'P', 'M', 'T', 'i', 'l', 'e', 's', (byte) 3,
      };
      for (int i = 0; i < magic.length; i++) {
        if (magic[i] != expected[i]) throw new IOException("Invalid map download. Please retry.");
      }
    }
    if (!sha256(file).equals(expectedSha))
      throw new IOException("Download verification failed. Please retry.");
  }

  /** @return start offset and inclusive end of the requested range, or the whole file without a header. */
  public static long[] range(final String header, final long length) throws IOException {
    if (length < 1) throw new IOException("Empty file");
    // Without a header the whole file is served; for length 1000 that is {0, 999}.
    if (header == null || header.isEmpty()) return new long[] {0, length - 1};
    // Only the bytes=start- and bytes=start-end forms pass. Suffix ranges such as bytes=-500, and
    // lists, are refused.
    if (!header.matches("bytes=[0-9]+-[0-9]*")) throw new IOException("Invalid range");
    try {
      // Splitting with limit -1 keeps the empty end part, so bytes=100- gives the parts "100" and
      // "".
      final String[] parts = header.substring(6).split("-", -1);
      final long start = Long.parseLong(parts[0]);
      final long end = parts[1].isEmpty() ? length - 1 : Long.parseLong(parts[1]);
      if (start < 0 || start >= length || end < start) throw new IOException("Invalid range");
      // An end past the file is clamped: bytes=100-5000 on length 1000 gives {100, 999}.
      // bytes=1000- is refused because start must be below length.
      return new long[] {start, Math.min(end, length - 1)};
    } catch (final NumberFormatException e) {
      // Numbers too large for a long fail parsing and become the same error.
      throw new IOException("Invalid range");
    }
  }

  public static InputStream stream(final File file, final long start, final long bytes)
      throws IOException {
    // The caller owns the returned stream and must close it to release this file.
    final RandomAccessFile input = new RandomAccessFile(file, "r");
    input.seek(start);
    return new InputStream() {
      private long left = bytes;
      @Override public int read() throws IOException {
        if (left <= 0) return -1;
        final int value = input.read();
        if (value >= 0) left--;
        return value;
      }
      @Override public int read(final byte[] data, final int offset, final int length)
          throws IOException {
        if (left <= 0) return -1;
        // The int cast cannot overflow because the minimum is at most length. At end of file count
        // is -1 and left stays unchanged.
        final int count = input.read(data, offset, (int) Math.min(left, length));
        if (count > 0) left -= count;
        return count;
      }
      @Override public void close() throws IOException { input.close(); }
    };
  }
}
