/*
 * Downloads a map into a partial file, resuming from the file's current length with an HTTP Range
 * request. It tries up to three connections, then fails with the last error as the cause. The
 * caller's Hooks are called throughout: check before each attempt, after each chunk and after each
 * failure; connection to expose the open connection and clear it afterwards; and progress with the
 * running byte total.
 */
package com.drarorix.explorer;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Resumable map download with exact-size checks. */
public final class OfflineTransfer {
  /**
   * If check throws inside a transfer, the catch calls it again, so a lasting stop signal
   * propagates instead of being retried.
   */
  public interface Hooks {
    void check() throws IOException;
    void connection(HttpURLConnection connection);
    void progress(long bytesReceived);
  }

  private OfflineTransfer() {}

  /**
   * Appends to the given file using an HTTP byte Range; short or oversized
   * transfers are rejected.
   */
  public static void download(final String remote, final File part,
                              final long expectedBytes, final Hooks hooks) throws IOException {
    if (expectedBytes < 127 || expectedBytes > OfflineFiles.MAX_BYTES)
      throw new IOException("Invalid map size.");
    // A part longer than expected cannot be resumed, so it is deleted; a failed delete aborts.
    if (part.length() > expectedBytes && !part.delete())
      throw new IOException("Could not reset incomplete map.");

    IOException last = null;
    for (int attempt = 0; attempt < 3; attempt++) {
      hooks.check();
      final long existing = part.length();
      // A part that is already complete returns without a request.
      if (existing == expectedBytes) return;
      final HttpURLConnection connection = (HttpURLConnection) new URL(remote).openConnection();
      hooks.connection(connection);
      // Redirects are not followed, so a 3xx response fails the status check below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(20_000);
      // Identity encoding keeps the received bytes equal to the file bytes, which the exact count
      // checks rely on.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("User-Agent", "DrarorixApp/30.0");
      if (existing > 0)
        connection.setRequestProperty("Range", "bytes=" + existing + "-");
      try {
        final int code = connection.getResponseCode();
        // A 200 reply to a Range request carries the whole file, so resuming stays false and the
        // part is overwritten from zero.
        final boolean resuming = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
          throw new IOException("Map download unavailable. Retry when connected.");
        if (code == HttpURLConnection.HTTP_PARTIAL) {
          final String content = connection.getHeaderField("Content-Range");
          // Content-Range must match exactly: with 1000 of 5000 bytes held, it must read bytes
          // 1000-4999/5000.
          final String expectedRange = "bytes " + existing + "-"
              + (expectedBytes - 1) + "/" + expectedBytes;
          if (!expectedRange.equals(content)) throw new IOException("Invalid map download range.");
        }
        long downloaded = resuming ? existing : 0;
        hooks.progress(downloaded);
        try (final InputStream input = connection.getInputStream();
             final OutputStream output = new FileOutputStream(part, resuming)) {
          final byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            hooks.check();
            downloaded += read;
            // Counting before writing keeps any byte past expectedBytes out of the file.
            if (downloaded > expectedBytes)
              throw new IOException("Unexpected map download size.");
            output.write(buffer, 0, read);
            hooks.progress(downloaded);
          }
        }
        if (downloaded == expectedBytes) return;
        // A stream that ends early is also an IOException, so the loop retries and resumes from
        // the new length.
        throw new EOFException("Map download interrupted.");
      } catch (final IOException e) {
        last = e;
        // Keep the partial file; the next attempt resumes from its length.
        hooks.check();
      } finally {
        // The hook is cleared and the connection closed after every attempt, including a
        // successful one.
        hooks.connection(null);
        connection.disconnect();
      }
    }
    throw new IOException("Download paused. Reconnect and resume this area.", last);
  }
}
