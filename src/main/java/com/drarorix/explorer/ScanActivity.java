/*
 * Base for the screens that show the site. onCreate builds a vertical layout and lets the subclass
 * add its header. It then puts a WebView below that takes the remaining height, joins the sign-in
 * and passkey bridges, and loads the start URL if the subclass asks for it. Subclasses supply the
 * start URL and react through onPageReady, onConnectionFailed and showRecovery. Activity results
 * go first to the passkey bridge, Back walks the page history in home mode, and onDestroy releases
 * the passkeys. When no WebView can be built, web stays null and only a notice is shown.
 */
package com.drarorix.explorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The app shell: a native header above the site's WebView, with the sign-in bridges joined to it. */
public abstract class ScanActivity extends Activity {
    protected WebView web;
    private NativePasskeys passkeys;

    protected abstract boolean loadOnlinePage();
    protected abstract String startUrl();
    protected abstract boolean homeMode();
    protected abstract void showRecovery();
    protected abstract void onPageReady();
    protected abstract void onConnectionFailed();
    protected abstract void addNativeHeader(LinearLayout root);

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        addNativeHeader(root);
        try {
            web = new WebView(this);
        } catch (RuntimeException missingWebView) {
            // A phone whose WebView package is missing or updating cannot show the site.
            TextView note = new TextView(this);
            note.setText("Android System WebView is unavailable. Update or enable it, then open Drarorix again.");
            note.setPadding(24, 32, 24, 24);
            root.addView(note);
            return;
        }
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A height of 0 with weight 1 makes the WebView fill whatever space the header leaves.
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The bridges are joined before any page loads, so the first page already sees them.
        AuthFlow.install(this, web);
        passkeys = new NativePasskeys(this, web);
        // The page reaches the passkey bridge under this name.
        web.addJavascriptInterface(passkeys, "DrarorixPasskeys");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // AuthFlow runs its page step before the subclass's onPageReady.
                AuthFlow.ready(view);
                onPageReady();
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script leaves the page usable; only the page itself counts.
                if (!request.isForMainFrame()) return;
                onConnectionFailed();
                showRecovery();
            }
        });
        // When the subclass declines, no page is loaded at all, as on an offline start.
        if (loadOnlinePage()) web.loadUrl(startUrl());
    }

    @Override protected void onResume() {
        super.onResume();
        AuthFlow.resume(this);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Results that the passkey bridge claims stop here; the rest go to the platform.
        if (passkeys != null && passkeys.onActivityResult(request, result, data)) return;
        super.onActivityResult(request, result, data);
    }

    @Override public void onBackPressed() {
        // In home mode, Back walks back through the page's history and leaves the screen only when
        // there is none.
        if (homeMode() && web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // passkeys is null when the WebView couldn't be built.
        if (passkeys != null) passkeys.destroy();
        super.onDestroy();
    }
}
