/*
 * Finishes browser sign-in when the app's callback URI comes back. It checks the URI against the
 * state, verifier and start time that AuthFlow.social stored. It then sends the code, state and
 * verifier as JSON in a POST on a background thread, and copies the returned PHPSESSID cookie into
 * the WebView cookie store. On success it clears the pending values, sets "refresh" for
 * AuthFlow.resume and brings MainActivity forward. On any failure it shows a message and a button
 * that reopens MainActivity.
 */
package com.drarorix.explorer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AuthReturnActivity extends Activity {
    private static final String API = "https://explorer-app.example/api/app-auth.php?action=exchange";
    private static final String PREFS = "drarorix-auth";
    /**
     * Ten minutes, which is 600000 ms.
     */
    private static final long MAX_RETURN_AGE_MS = 10L * 60L * 1000L;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        TextView view = new TextView(this);
        view.setText("Returning to Drarorix…");
        view.setTextSize(20);
        view.setPadding(30, 70, 30, 30);
        setContentView(view);

        Uri data = getIntent().getData();
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A missing state defaults to empty and is rejected below, so a callback with no pending
        // sign-in never reaches the network.
        String expected = preferences.getString("state", "");
        String verifier = preferences.getString("verifier", "");
        // A missing start time defaults to 0, which makes elapsed far larger than the limit, so
        // the callback is rejected.
        long started = preferences.getLong("started", 0L);
        long elapsed = System.currentTimeMillis() - started;
        String code = data == null ? null : data.getQueryParameter("code");
        if (data == null || !"com.drarorix.explorer".equals(data.getScheme())
                || !"auth".equals(data.getHost()) || !"/callback".equals(data.getPath())
                || expected.isEmpty() || !expected.equals(data.getQueryParameter("state"))
                || code == null || !code.matches("[A-Za-z0-9_-]{43}")
                || elapsed < 0 || elapsed > MAX_RETURN_AGE_MS) {
            view.setText("This sign-in link expired. Open Drarorix and sign in again.");
            return;
        }
        // Network I/O runs on its own thread; every view change goes back through runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject()
                        .put("code", code).put("state", expected).put("verifier", verifier);
                HttpsURLConnection connection = (HttpsURLConnection) new URL(API).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // Redirects are not followed, so a redirect response leaves a status other than
                // 200 and fails below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes("UTF-8"));
                }
                int status = connection.getResponseCode();
                String cookie = null;
                // The header map can hold a null key for the status line, so it is skipped. The
                // last usable PHPSESSID value wins, and "PHPSESSID=deleted" values are ignored.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                    for (String value : header.getValue()) if (value.startsWith("PHPSESSID=") && !value.startsWith("PHPSESSID=deleted")) cookie = value;
                }
                connection.disconnect();
                // Thrown so that a bad status or a missing cookie ends in the same catch path as a
                // network error.
                if (status != 200 || cookie == null) throw new IOException("Sign-in expired or connection failed. Please sign in again.");
                String sessionCookie = cookie;
                runOnUiThread(() -> {
                    CookieManager cookies = CookieManager.getInstance();
                    cookies.setAcceptCookie(true);
                    // The callback reports whether the cookie was stored; flush then writes it to
                    // disk before MainActivity's page reloads.
                    cookies.setCookie("https://explorer-app.example/", sessionCookie, saved -> {
                        if (!saved) {
                            view.setText("Could not save your sign-in. Please retry.");
                            return;
                        }
                        cookies.flush();
                        // commit writes synchronously, so the refresh flag is stored before
                        // MainActivity comes back and AuthFlow.resume reads it.
                        preferences.edit().remove("state").remove("verifier").remove("started").putBoolean("refresh", true).commit();
                        Intent open = new Intent();
                        open.setClassName(this, "com.drarorix.explorer.MainActivity");
                        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes the
                        // activities above it.
                        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(open);
                        finish();
                    });
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    view.setText("Sign-in could not finish. Check internet and open Drarorix to try again.");
                    Button retry = new Button(this);
                    retry.setText("Open Drarorix");
                    retry.setOnClickListener(reopen -> {
                        Intent open = new Intent();
                        open.setClassName(this, "com.drarorix.explorer.MainActivity");
                        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(open);
                        finish();
                    });
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    // The text view is still attached to the old content parent, and addView would
                    // throw if it were not detached first.
                    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                    layout.addView(view); layout.addView(retry); setContentView(layout);
                });
            }
        }, "DrarorixAuthReturn").start();
    }
}
