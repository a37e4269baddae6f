/*
 * Home WebView for the site, with a native fallback to downloaded maps. The page loads only on a
 * validated internet connection. Otherwise, or when the page is not ready after 12 s, showRecovery
 * hides the WebView, shows the connectionTools panel and opens OfflineMapsActivity once.
 * onPageReady injects an offline button into the page's map controls that calls OfflineBridge;
 * when the injection succeeds, the pending check is cancelled and the WebView is shown again.
 * offlineHandler holds the single pending startup check, and the closing flag stops late callbacks
 * after destroy.
 */
package com.drarorix.explorer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends ScanActivity {
    private LinearLayout connectionTools;
    /**
     * Stops showRecovery from opening OfflineMapsActivity more than once; it is reset when the
     * page becomes ready or when the user retries.
     */
    private boolean offlineFallbackOpened = false;
    private final Handler offlineHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy so that delayed handler and JavaScript callbacks do nothing afterwards.
     */
    private boolean closing = false;

    private boolean online() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        // Both capabilities are required, so a connected network that is not validated counts as
        // offline.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override protected boolean loadOnlinePage() { return online(); }
    @Override protected String startUrl() { return "https://explorer-app.example/?client=android&v=32"; }
    @Override protected boolean homeMode() { return true; }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // With no WebView, neither the bridge nor the startup check is set up.
        if (web == null) return;
        web.addJavascriptInterface(new OfflineBridge(), "DrarorixOffline");
        if (!online()) showRecovery(); else startupCheck();
    }

    /**
     * Clearing first keeps a single pending check. After 12 s, the page must have the map element,
     * window.drarorixMap and the injected offline button, or recovery is shown.
     */
    private void startupCheck() {
        offlineHandler.removeCallbacksAndMessages(null);
        offlineHandler.postDelayed(() -> {
            if (closing || web == null || isFinishing()) return;
            // evaluateJavascript passes results as JSON text, so true arrives as the string
            // "true"; null or any other result leads to recovery.
            web.evaluateJavascript("!!(document.getElementById('map')&&window.drarorixMap&&document.getElementById('android-offline'))",
                    result -> { if (!closing && !"true".equals(result)) showRecovery(); });
        }, 12000);
    }

    @Override protected void showRecovery() {
        if (closing || isFinishing()) return;
        offlineHandler.removeCallbacksAndMessages(null);
        if (connectionTools != null) connectionTools.setVisibility(View.VISIBLE);
        if (web != null) { web.stopLoading(); web.setVisibility(View.GONE); }
        if (!offlineFallbackOpened) { offlineFallbackOpened = true; startActivity(new Intent(this, OfflineMapsActivity.class)); }
    }

    private void openOfflineMaps() {
        // When the WebView is hidden or the device is offline, offline maps open with no starting
        // position.
        if (web == null || web.getVisibility() != View.VISIBLE || !online()) {
            startActivity(new Intent(this, OfflineMapsActivity.class));
            return;
        }
        // JSON.stringify produces a string, so the callback receives a quoted JSON string.
        // nextValue unwraps it to the object text, which is then parsed. When there is no map the
        // value is "null", parsing throws, and the intent opens with no extras.
        web.evaluateJavascript("(function(){var m=window.drarorixMap;if(!m)return null;var p=m.getCenter();return JSON.stringify({lat:p.lat,lon:p.lng,chosen:m.getZoom()>=4})})()", value -> {
            Intent intent = new Intent(this, OfflineMapsActivity.class);
            try {
                Object parsed = new JSONTokener(value).nextValue();
                JSONObject position = new JSONObject(String.valueOf(parsed));
                double lat = position.getDouble("lat"), lon = position.getDouble("lon");
                // Only finite coordinates with |lat| <= 80 and |lon| <= 180, taken at zoom 4 or
                // more, are passed on. Example: lat 51.5 and lon -0.1 at zoom 3 give no extras.
                if (!Double.isNaN(lat) && !Double.isInfinite(lat) && !Double.isNaN(lon)
                        && !Double.isInfinite(lon) && Math.abs(lat) <= 80 && Math.abs(lon) <= 180
                        && position.optBoolean("chosen", false)) {
                    intent.putExtra("lat", lat);
                    intent.putExtra("lon", lon);
                    intent.putExtra("areaChosen", position.optBoolean("chosen", false));
                    // SharedPreferences has no double type, so each coordinate is stored as its
                    // raw long bits.
                    getSharedPreferences("drarorix-offline", MODE_PRIVATE).edit()
                            .putLong("lat", Double.doubleToLongBits(lat))
                            .putLong("lon", Double.doubleToLongBits(lon)).apply();
                }
            } catch (Exception ignored) {}
            startActivity(intent);
        });
    }

    public class OfflineBridge {
        /**
         * Called from JavaScript off the UI thread; it acts only while the WebView shows a page
         * under the site's origin.
         */
        @JavascriptInterface public void open() { runOnUiThread(() -> { if (web != null && web.getUrl() != null && web.getUrl().startsWith("https://explorer-app.example/")) openOfflineMaps(); }); }
    }

    @Override protected void onPageReady() {
        if (!online()) { showRecovery(); return; }
        // Returns false when the page has no .map-controls; the id check makes sure the button is
        // added only once.
        String script = "(function(){var c=document.querySelector('.map-controls');if(!c)return false;" +
                "if(!document.getElementById('android-offline')){var b=document.createElement('button');b.id='android-offline';b.textContent='↓';b.title='Offline Roads downloads';b.setAttribute('aria-label','Offline Roads downloads');b.style.cssText='font-size:23px;width:36px;height:36px;min-height:36px;align-self:flex-end;color:#70ded3;';" +
                "b.addEventListener('click',function(e){e.stopPropagation();DrarorixOffline.open()});" +
                "c.prepend(b)}return true})()";
        web.evaluateJavascript(script, value -> {
            // Only a "true" result marks the page as healthy; it cancels the startup check and
            // allows the automatic offline fallback to run again later.
            if ("true".equals(value)) {
                offlineHandler.removeCallbacksAndMessages(null);
                offlineFallbackOpened = false;
                if (web != null) web.setVisibility(View.VISIBLE);
                if (connectionTools != null) connectionTools.setVisibility(View.GONE);
            }
        });
    }
    @Override protected void onConnectionFailed() { Toast.makeText(this, "Connection unavailable. Your downloaded maps are ready to open.", Toast.LENGTH_SHORT).show(); }

    /**
     * Builds the recovery panel hidden; showRecovery makes it visible and onPageReady hides it
     * again.
     */
    @Override protected void addNativeHeader(LinearLayout root) {
        connectionTools = new LinearLayout(this);
        connectionTools.setOrientation(LinearLayout.VERTICAL);
        connectionTools.setPadding(24, 32, 24, 24);
        connectionTools.setBackgroundColor(0xFFEEF6F5);
        TextView note = new TextView(this);
        note.setText("Drarorix offline\nOpen your downloaded maps without internet. GPS works with Location enabled; new downloads, routes and online services need a connection.");
        note.setTextColor(0xFF163E41); note.setTextSize(17); note.setPadding(0, 0, 0, 16);
        connectionTools.addView(note);
        connectionTools.setVisibility(View.GONE);
        Button offline = new Button(this); offline.setText("Offline Roads"); offline.setAllCaps(false);
        offline.setTextColor(0xFF70ded3); offline.setOnClickListener(v -> startActivity(new Intent(this, OfflineMapsActivity.class)));
        connectionTools.addView(offline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button retry = new Button(this); retry.setText("Retry connection"); retry.setAllCaps(false);
        retry.setOnClickListener(v -> {
            if (!online()) { Toast.makeText(this, "Reconnect to the internet, or open downloaded maps.", Toast.LENGTH_LONG).show(); return; }
            offlineFallbackOpened = false;
            // Reloads the start page and arms a new 12 s check.
            web.setVisibility(View.VISIBLE); web.loadUrl(startUrl()); startupCheck();
        });
        connectionTools.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(connectionTools);
        SharedPreferences legacy = getSharedPreferences("drarorix-native-v2", MODE_PRIVATE);
        // The legacy entry appears only when at least one of the three stored lists differs from
        // the "[]" default.
        if (!legacy.getString("atlas", "[]").equals("[]") || !legacy.getString("trip", "[]").equals("[]") || !legacy.getString("journal", "[]").equals("[]")) {
            Button openLegacy = new Button(this); openLegacy.setText("Previous saved trips and atlas"); openLegacy.setAllCaps(false);
            openLegacy.setTextColor(0xFF48EDEE); openLegacy.setBackgroundColor(0xFF000000);
            openLegacy.setOnClickListener(v -> startActivity(new Intent(this, LegacyActivity.class)));
            root.addView(openLegacy);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Offline Roads").setOnMenuItemClickListener(item -> { openOfflineMaps(); return true; });
        menu.add("Previous device data").setOnMenuItemClickListener(item -> { startActivity(new Intent(this, LegacyActivity.class)); return true; });
        return true;
    }

    @Override public void onBackPressed() {
        // While recovery hides the WebView, Back closes the activity instead of passing to the
        // parent class.
        if (web != null && web.getVisibility() == View.VISIBLE) super.onBackPressed();
        else finish();
    }

    @Override protected void onResume() {
        super.onResume();
        // Connectivity is checked again on every resume, so losing the network while away leads to
        // recovery.
        if (!closing && web != null && !online()) showRecovery();
    }

    @Override protected void onDestroy() {
        closing = true;
        offlineHandler.removeCallbacksAndMessages(null);
        // Removed so the page can no longer reach the bridge once the activity is gone.
        if (web != null) web.removeJavascriptInterface("DrarorixOffline");
        super.onDestroy();
    }
}
