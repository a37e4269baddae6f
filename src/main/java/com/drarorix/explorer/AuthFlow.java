/*
 * Connects the site's WebView to a browser sign-in that uses a random verifier, its SHA-256
 * challenge and a random state. The static methods share one weak reference to the active WebView,
 * set by install or ready, and each of them returns early once that WebView is gone. social saves
 * the pending state, verifier and start time in the "drarorix-auth" preferences and opens the
 * browser; AuthReturnActivity later reads those values back. resume reloads the page once after
 * that activity sets the "refresh" flag.
 */
package com.drarorix.explorer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/** Connects the site's WebView to the browser-based sign-in flow. */
public final class AuthFlow {
    /**
     * Browser launches closer together than this are dropped, so a double tap opens only one
     * sign-in.
     */
    private static final long MIN_LAUNCH_INTERVAL_MS = 1500L;
    /**
     * Weak so that a destroyed WebView can still be collected.
     */
    static WeakReference<WebView> current = new WeakReference<>(null);
    /**
     * Kept in memory only, so the throttle starts over when the process restarts.
     */
    static long lastLaunch = 0L;

    public static void install(Activity activity, WebView source) {
        current = new WeakReference<>(source);
        source.addJavascriptInterface(new Bridge(activity), "DrarorixAuth");
    }

    /** Exposes the native login hook to the page. */
    public static void ready(WebView source) {
        current = new WeakReference<>(source);
        source.evaluateJavascript(
                "(function(){window.voidralNativeLogin=function(){DrarorixAuth.login()};})()",
                null);
    }

    /**
     * Opens the page's account dialog in login mode, firing a change event so the page's own
     * listeners react; the activity argument is not used.
     */
    public static void start(Activity activity) {
        WebView source = current.get();
        if (source == null) return;
        source.evaluateJavascript(
                "(function(){var d=document.getElementById('account-dialog');" +
                "var mode=document.getElementById('auth-mode');" +
                "if(mode){mode.value='login';mode.dispatchEvent(new Event('change'));}" +
                "if(d&&!d.open)d.showModal();})()", null);
    }

    /**
     * Only these four provider names go further; any other value, null included, returns silently.
     */
    public static void social(Activity activity, String provider) {
        if (!"linkedin".equals(provider) && !"microsoft".equals(provider)
                && !"google".equals(provider) && !"facebook".equals(provider)) return;
        WebView source = current.get();
        // Sign-in starts only while the WebView is showing a page under the site's own origin.
        if (source == null || source.getUrl() == null
                || !source.getUrl().startsWith("https://explorer-app.example/")) return;
        long now = System.currentTimeMillis();
        // Example: a launch at 10000 ms blocks a tap at 11000 ms (a gap of 1000 ms) but allows one
        // at 11500 ms. lastLaunch is set before the try block, so a failed attempt still counts.
        if (now - lastLaunch < MIN_LAUNCH_INTERVAL_MS) return;
        lastLaunch = now;
        try {
            SecureRandom random = new SecureRandom();
            // 48 bytes encode to exactly 64 URL-safe Base64 characters with no padding, and the 32
            // state bytes become 64 hex characters.
            byte[] verifier = new byte[48], state = new byte[32];
            random.nextBytes(verifier);
            random.nextBytes(state);
            String verifierText = b64(verifier), stateText = "";
            // Masking with 255 stops sign extension, so a byte of -1 prints as "ff" and not as a
            // longer value.
            for (byte b : state) stateText += String.format(Locale.ROOT, "%02x", b & 255);
            // The challenge is SHA-256 over the ASCII verifier text; its 32 bytes encode to 43
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifierText.getBytes("US-ASCII"));
            String challenge = b64(digest);
            Uri auth = Uri.parse("https://explorer-app.example/api/app-auth.php").buildUpon()
                    .appendQueryParameter("action", "begin")
                    .appendQueryParameter("challenge", challenge)
                    .appendQueryParameter("state", stateText)
                    .appendQueryParameter("provider", provider)
                    .build();
            // commit writes synchronously, so the pending values are stored before the browser
            // opens and the return activity can read them.
            activity.getSharedPreferences("drarorix-auth", Activity.MODE_PRIVATE).edit()
                    .putString("state", stateText).putString("verifier", verifierText)
                    .putLong("started", now).commit();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, auth));
        } catch (Exception ignored) {
            // On any failure the pending values are removed, so a half-started attempt cannot be
            // completed later.
            activity.getSharedPreferences("drarorix-auth", Activity.MODE_PRIVATE).edit()
                    .remove("state").remove("verifier").remove("started").apply();
            Toast.makeText(activity, "Could not open browser sign-in. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * URL-safe, unpadded and on one line, so the result can go into query strings unchanged.
     */
    static String b64(byte[] value) { return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }

    public static void resume(Activity activity) {
        // The flag is cleared before the reload, so later resumes do not reload again.
        if (!activity.getSharedPreferences("drarorix-auth", Activity.MODE_PRIVATE).getBoolean("refresh", false)) return;
        activity.getSharedPreferences("drarorix-auth", Activity.MODE_PRIVATE).edit().putBoolean("refresh", false).apply();
        WebView source = current.get();
        if (source != null) source.reload();
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so each call hops to the UI thread
     * before it touches the WebView.
     */
    public static final class Bridge {
        final Activity owner;
        Bridge(Activity activity) { owner = activity; }
        @JavascriptInterface public void login() { owner.runOnUiThread(() -> start(owner)); }
        @JavascriptInterface public void socialLogin(String provider) {
            owner.runOnUiThread(() -> social(owner, provider));
        }
    }
}
