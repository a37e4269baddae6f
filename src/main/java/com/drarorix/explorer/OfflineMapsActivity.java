/*
 * Runs the offline map screen with four parts: a list that showList rebuilds from the map records
 * in the "drarorix-offline" preferences, a catalogue for the chosen centre fetched once on a
 * background thread, downloads that verify a part file before renaming it into place, and a
 * WebView viewer. The viewer's page, scripts and map files all come from serve, which answers
 * requests to a fixed local host from the app's assets and from the kept files, with HTTP Range
 * support. Views and screen fields are touched only on the main thread, and background threads
 * hand their results back through runOnUiThread. The downloading flag and the open connection tie
 * a running download to taps and to onDestroy.
 */
package com.drarorix.explorer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offline Roads: kept maps, the chosen area's maps from the site, their downloads and the viewer. */
public final class OfflineMapsActivity extends Activity {
  /**
   * Base for both the catalogue request and the map file URLs; it ends in a slash, so paths are
   * appended to it directly.
   */
  private static final String SITE = "https://explorer-app.example/";
  /** The viewer's own origin, served by shouldInterceptRequest and never fetched from a network. */
  private static final String VIEWER_HOST = "appassets.androidplatform.net";
  /**
   * Holds the map records under "map." keys and the last centre, stored as long bits under "lat"
   * and "lon".
   */
  private SharedPreferences prefs;
  /**
   * Kept maps are <id>.pmtiles here; a download in progress is <id>.pmtiles.part beside them.
   */
  private File folder;
  private double lat;
  private double lon;
  /**
   * Only a chosen area gets the catalogue section; without one, the screen lists kept maps alone.
   */
  private boolean areaChosen;
  /** The area's catalogue, read once: the list is rebuilt after each download and on Back from the viewer. */
  private JSONArray areaMaps;
  /**
   * Replaced by every showList, so code that sets it after a rebuild writes to the view that is
   * now on screen.
   */
  private TextView status;
  /**
   * Non-null exactly while the viewer is on screen; showList destroys it and clears it.
   */
  private WebView viewer;
  /**
   * Set and cleared only on the main thread, so two taps can't both start a download.
   */
  private boolean downloading;
  /** The download's open connection, so that leaving the screen can cut it. */
  private volatile HttpURLConnection open;

  @Override
  public void onCreate(final Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("drarorix-offline", MODE_PRIVATE);
    folder = new File(getFilesDir(), "offline");
    // mkdirs leaves an existing folder as it is, so running it on every start is harmless.
    folder.mkdirs();
    final Intent intent = getIntent();
    areaChosen = intent.getBooleanExtra("areaChosen", false);
    // Without extras, the centre MainActivity stored last places the viewer; it chooses no area.
    lat = intent.hasExtra("lat") ? intent.getDoubleExtra("lat", 0)
        : Double.longBitsToDouble(prefs.getLong("lat", Double.doubleToLongBits(0)));
    // SharedPreferences keeps no double, so the centre is stored as the raw long bits of the value
    // and turned back here; with nothing stored, the centre is 0, 0.
    lon = intent.hasExtra("lon") ? intent.getDoubleExtra("lon", 0)
        : Double.longBitsToDouble(prefs.getLong("lon", Double.doubleToLongBits(0)));
    showList();
  }

  private void showList() {
    // Leaving the viewer destroys its WebView before the list replaces it as the content.
    if (viewer != null) viewer.destroy();
    viewer = null;
    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(24, 32, 24, 24);
    final TextView title = new TextView(this);
    title.setText("Offline Roads");
    title.setTextSize(22);
    title.setTextColor(0xFF163E41);
    root.addView(title);
    status = new TextView(this);
    root.addView(status);
    int kept = 0;
    // Every preference key is scanned, but only "map." keys are map records, so "lat" and "lon"
    // are skipped; for example, "map.alps" gives the id alps.
    for (final String key : prefs.getAll().keySet()) {
      if (!key.startsWith("map.")) continue;
      final String id = key.substring(4);
      final JSONObject map;
      // A record that isn't a JSON object is skipped rather than failing the whole list.
      try { map = new JSONObject(prefs.getString(key, "")); } catch (final Exception e) { continue; }
      // A record counts only when its id is well formed and its finished file exists, so a record
      // whose file was removed shows no button.
      if (!OfflineFiles.validId(id) || !new File(folder, id + ".pmtiles").isFile()) continue;
      // The record's name labels the button, falling back to the id when the record has none.
      root.addView(button("Open " + map.optString("name", id), () -> openMap(id)));
      kept++;
    }
    if (kept == 0) root.addView(text("No offline maps are downloaded yet."));
    if (areaChosen) listArea(root);
    final ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
  }

  private void listArea(final LinearLayout root) {
    final TextView note = text("Looking for maps of this area…");
    root.addView(note);
    // The catalogue is fetched once per screen: rebuilds after a download or after Back reuse the
    // kept array and add its buttons at once.
    if (areaMaps != null) {
      showArea(root, note);
      return;
    }
    // Locale.US keeps a dot as the decimal sign, so lat 46.5 and lon 7.25 give
    // ?lat=46.500000&lon=7.250000.
    final String url = String.format(Locale.US, "%sapi/offline-maps.php?lat=%.6f&lon=%.6f", SITE, lat, lon);
    new Thread(() -> {
      try {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        // Any status but 200 ends in the catch below with its note, just as a failed connection
        // does.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("No catalogue");
        final String body;
        try (final InputStream in = connection.getInputStream()) {
          body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
          connection.disconnect();
        }
        // The body must be an object with a maps array; anything else throws and shows the same
        // note.
        final JSONArray maps = new JSONObject(body).getJSONArray("maps");
        // The array is kept and the buttons are added on the main thread, which owns every view
        // and field the screen reads.
        runOnUiThread(() -> {
          areaMaps = maps;
          showArea(root, note);
        });
      } catch (final Exception e) {
        runOnUiThread(() -> note.setText("A connection is needed to download maps for this area."));
      }
    }, "DrarorixOfflineList").start();
  }

  private void showArea(final LinearLayout root, final TextView note) {
    note.setText("Maps for this area:");
    for (int i = 0; i < areaMaps.length(); i++) {
      final JSONObject map = areaMaps.optJSONObject(i);
      // Only a well-formed id may name a file or a URL.
      if (map == null || !OfflineFiles.validId(map.optString("id"))) continue;
      // Shows megabytes with one decimal: a bytes value of 1572864 is 1572864 / 1048576 = 1.5,
      // shown as 1.5 MB; a missing bytes field reads as 0.
      final String size = String.format(Locale.US, "%.1f", map.optLong("bytes") / (1024.0 * 1024.0));
      // Each button carries its own catalogue object, so a tap downloads exactly that entry.
      root.addView(button("Download " + map.optString("name") + " (" + size + " MB)", () -> download(map)));
    }
  }

  private void download(final JSONObject map) {
    // One download at a time; a tap during it is ignored.
    if (downloading) return;
    downloading = true;
    final String id = map.optString("id");
    final String name = map.optString("name");
    final long bytes = map.optLong("bytes");
    final String sha = map.optString("sha256");
    // Bytes land in the part file first; only a verified part becomes the kept .pmtiles file.
    final File part = new File(folder, id + ".pmtiles.part");
    status.setText("Downloading " + name + "…");
    new Thread(() -> {
      String message;
      try {
        // The transfer calls check to learn whether the screen is closing, connection to report
        // the socket it opened, and progress with the bytes received so far.
        OfflineTransfer.download(SITE + "offline/" + id + ".pmtiles", part, bytes, new OfflineTransfer.Hooks() {
          @Override public void check() throws IOException {
            if (isFinishing() || isDestroyed()) throw new IOException("Download stopped.");
          }
          // Stored in the volatile field so that onDestroy, on the main thread, can disconnect it
          // and end a blocked read.
          @Override public void connection(final HttpURLConnection connection) { open = connection; }
          @Override public void progress(final long received) {
            // Shows the percent of the catalogue size in whole numbers: 786432 of 1572864 bytes
            // shows 50%.
            runOnUiThread(() -> status.setText("Downloading " + name + ": " + (received * 100 / bytes) + "%"));
          }
        });
        try {
          // validate checks the size, the SHA-256 and the map header, as the file tests show.
          OfflineFiles.validate(part, bytes, sha);
        } catch (final Exception failed) {
          // A part that fails its check can't be resumed into a good map.
          part.delete();
          throw failed;
        }
        // Renaming only after validation keeps unchecked bytes out of the file name that showList
        // and serve look for.
        if (!part.renameTo(new File(folder, id + ".pmtiles"))) throw new IOException("Could not keep the map. Please retry.");
        // commit writes at once on this background thread, so the record is stored before the list
        // is rebuilt.
        prefs.edit().putString("map." + id, new JSONObject().put("name", name).put("bytes", bytes)
            .put("sha256", sha).toString()).commit();
        message = name + " is ready offline.";
      } catch (final Exception e) {
        // The part stays, so that tapping again resumes it.
        message = e.getMessage();
      }
      final String result = message;
      runOnUiThread(() -> {
        // The flag is cleared even when the screen is gone, and all view work is then skipped for
        // a destroyed screen.
        downloading = false;
        if (isDestroyed()) return;
        // While the viewer is open, the list isn't rebuilt over it; otherwise the rebuild shows
        // the new Open button. The message goes into whichever status view exists after that
        // choice.
        if (viewer == null) showList();
        status.setText(result);
      });
    }, "DrarorixOfflineDownload").start();
  }

  private void openMap(final String id) {
    // The permission is asked for, but the viewer opens at once whatever the answer.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    viewer = new WebView(this);
    viewer.getSettings().setJavaScriptEnabled(true);
    viewer.getSettings().setGeolocationEnabled(true);
    viewer.setWebChromeClient(new WebChromeClient() {
      // The false passed last means the answer isn't remembered, so each prompt is decided again.
      @Override public void onGeolocationPermissionsShowPrompt(final String origin,
                                                               final GeolocationPermissions.Callback callback) {
        // The GPS dot is for the viewer's own page only.
        callback.invoke(origin, VIEWER_HOST.equals(Uri.parse(origin).getHost()), false);
      }
    });
    viewer.setWebViewClient(new WebViewClient() {
      // Every request the viewer makes passes through serve; a null answer leaves it to the
      // WebView's own loading.
      @Override public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        return serve(request);
      }
    });
    setContentView(viewer);
    // The page gets the map id and the centre in its query: id alps at 46.5, 7.25 loads
    // /offline/view.html?id=alps&lat=46.500000&lon=7.250000.
    viewer.loadUrl(String.format(Locale.US, "https://%s/offline/view.html?id=%s&lat=%.6f&lon=%.6f", VIEWER_HOST, id, lat, lon));
  }

  /** The viewer's origin is this screen: kept maps by HTTP Range, the page and its scripts from the assets. */
  private WebResourceResponse serve(final WebResourceRequest request) {
    final Uri url = request.getUrl();
    final String path = url.getPath();
    // Only https requests to the viewer host under /offline/ are answered here; any other URL
    // returns null.
    if (!"https".equals(url.getScheme()) || !VIEWER_HOST.equals(url.getHost()) || path == null
        || !path.startsWith("/offline/")) return null;
    final String name = path.substring("/offline/".length());
    try {
      // Anything but a map file is read from the assets' offline folder; a missing asset throws
      // and becomes a 404 below.
      if (!name.endsWith(".pmtiles")) return new WebResourceResponse(mime(name), "UTF-8", getAssets().open("offline/" + name));
      final String id = name.substring(0, name.length() - ".pmtiles".length());
      final File map = new File(folder, id + ".pmtiles");
      // An id that fails validId, or a map that isn't kept, gets a 404 with no body.
      if (!OfflineFiles.validId(id) || !map.isFile()) return failure(404, "Not Found", new HashMap<>());
      final long length = map.length();
      String header = null;
      // Header names are matched without regard to case; if several match, the last one wins.
      for (final Map.Entry<String, String> entry : request.getRequestHeaders().entrySet())
        if ("Range".equalsIgnoreCase(entry.getKey())) header = entry.getValue();
      final Map<String, String> headers = new HashMap<>();
      headers.put("Accept-Ranges", "bytes");
      final long[] range;
      try {
        // range returns the first and last byte offsets. Per the tests, no header means the whole
        // file, the end is clamped to the file, and a suffix or a start equal to the length is
        // refused.
        range = OfflineFiles.range(header, length);
      } catch (final IOException e) {
        headers.put("Content-Range", "bytes */" + length);
        return failure(416, "Range Not Satisfiable", headers);
      }
      // Both ends are inclusive: bytes=900-5000 on a 1000-byte file gives 900 to 999, a count of
      // 100, and Content-Range bytes 900-999/1000.
      final long count = range[1] - range[0] + 1;
      headers.put("Content-Length", String.valueOf(count));
      // A request with a Range header gets 206 even when it covers the whole file; without one,
      // the answer is a plain 200.
      final boolean partial = header != null && !header.isEmpty();
      if (partial) headers.put("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + length);
      return new WebResourceResponse("application/octet-stream", null, partial ? 206 : 200,
          partial ? "Partial Content" : "OK", headers, OfflineFiles.stream(map, range[0], count));
    } catch (final IOException e) {
      return failure(404, "Not Found", new HashMap<>());
    }
  }

  /**
   * Every error answer carries an empty body, with the given status and headers.
   */
  private static WebResourceResponse failure(final int code, final String reason, final Map<String, String> headers) {
    return new WebResourceResponse("text/plain", "UTF-8", code, reason, headers, new ByteArrayInputStream(new byte[0]));
  }

  private static String mime(final String name) {
    if (name.endsWith(".html")) return "text/html";
    if (name.endsWith(".js")) return "text/javascript";
    if (name.endsWith(".css")) return "text/css";
    // Any other name gets the generic binary type.
    return "application/octet-stream";
  }

  private TextView text(final String words) {
    final TextView view = new TextView(this);
    view.setText(words);
    view.setTextSize(17);
    view.setPadding(0, 16, 0, 8);
    return view;
  }

  private Button button(final String label, final Runnable action) {
    final Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setOnClickListener(v -> action.run());
    return button;
  }

  @Override public void onBackPressed() {
    // Back from the viewer returns to the list.
    if (viewer != null) showList();
    else super.onBackPressed();
  }

  @Override protected void onDestroy() {
    // The field is read once into a local because the download thread may write it at any time.
    final HttpURLConnection connection = open;
    // Disconnecting ends a read that is blocked in the download thread, and its check hook then
    // stops because the screen is finishing.
    if (connection != null) connection.disconnect();
    if (viewer != null) viewer.destroy();
    super.onDestroy();
  }
}
