/*
 * Drives Offline Roads end to end in Robolectric: with a chosen area, the catalogue lists a map, a
 * tap downloads it, and the list then offers to open it. The viewer is then checked through its
 * WebViewClient, which serves the kept file by byte range, refuses suffix ranges and serves the
 * page's scripts from the assets. Back must return to the list. Device.await bridges the
 * background threads and the main looper.
 */
package com.drarorix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarorix.explorer.stubs.Site;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    @Test public void chosenAreaMapDownloadsAndOpensInTheViewer() throws Exception {
        Site.start();
        // Extras for a chosen area at 46.5, 7.25, so that the catalogue section is built.
        Intent area = new Intent().putExtra("lat", 46.5).putExtra("lon", 7.25).putExtra("areaChosen", true);
        OfflineMapsActivity activity = Robolectric.buildActivity(OfflineMapsActivity.class, area).setup().get();
        // Nothing is kept yet, so the list starts with the empty notice while the catalogue loads.
        assertNotNull(Device.find(screen(activity), "No offline maps are downloaded yet."));
        // Prefix matching ignores the size that follows the name on the button.
        Device.await(() -> Device.find(screen(activity), "Download Blank placeholder map") != null);
        Device.find(screen(activity), "Download Blank placeholder map").performClick();
        // The Open button appears only after the download thread has validated, renamed and
        // recorded the map and the list has been rebuilt.
        Device.await(() -> Device.find(screen(activity), "Open Blank placeholder map") != null);
        File kept = new File(activity.getFilesDir(), "offline/" + Site.MAP_ID + ".pmtiles");
        assertTrue(kept.isFile());
        assertTrue(activity.getSharedPreferences("drarorix-offline", 0).contains("map." + Site.MAP_ID));

        Device.find(screen(activity), "Open Blank placeholder map").performClick();
        // With the viewer open, the WebView is the content's only child.
        WebView viewer = (WebView) ((ViewGroup) screen(activity)).getChildAt(0);
        assertTrue(shadowOf(viewer).getLastLoadedUrl().startsWith("https://appassets.androidplatform.net/offline/view.html?id=" + Site.MAP_ID));
        WebViewClient client = shadowOf(viewer).getWebViewClient();
        String map = "https://appassets.androidplatform.net/offline/" + Site.MAP_ID + ".pmtiles";
        // A 16-byte range: the response is 206 with the matching Content-Range and exactly the
        // file's first 16 bytes.
        WebResourceResponse head = client.shouldInterceptRequest(viewer, request(map, "bytes=0-15"));
        assertEquals(206, head.getStatusCode());
        assertEquals("bytes 0-15/" + kept.length(), head.getResponseHeaders().get("Content-Range"));
        assertTrue(Arrays.equals(Arrays.copyOf(Files.readAllBytes(kept.toPath()), 16), head.getData().readAllBytes()));
        // A suffix range is refused with 416.
        assertEquals(416, client.shouldInterceptRequest(viewer, request(map, "bytes=-5")).getStatusCode());
        // The page's scripts come from the assets that the build packed from npm.
        assertTrue(client.shouldInterceptRequest(viewer, request("https://appassets.androidplatform.net/offline/pmtiles.js", null)).getData().read() >= 0);
        // Back from the viewer rebuilds the list, and the kept map is still offered.
        activity.onBackPressed();
        assertNotNull(Device.find(screen(activity), "Open Blank placeholder map"));
    }

    private static View screen(OfflineMapsActivity activity) { return activity.findViewById(android.R.id.content); }

    /**
     * Builds a GET that isn't for the main frame and carries a Range header only when one is
     * given.
     */
    private static WebResourceRequest request(String url, String range) {
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
