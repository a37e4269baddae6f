/*
 * Checks the app's sign-in flow under Robolectric against the local Site server, which is started
 * once per JVM before every test. The tests cover the page hook that opens the account dialog, the
 * social sign-in bridge that opens a browser on a PKCE begin URL, and the return through
 * AuthReturnActivity that exchanges the code for a session cookie. They also cover the refusal of
 * expired, mismatched or unknown codes. What the two halves of the flow share sits in the
 * drarorix-auth preferences, read here through auth: state, verifier, started and refresh.
 */
package com.drarorix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;

import com.drarorix.explorer.stubs.Site;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The same preferences file the flow saves into, so tests can read its state and verifier and
     * plant their own.
     */
    private final SharedPreferences auth = RuntimeEnvironment.getApplication().getSharedPreferences("drarorix-auth", Activity.MODE_PRIVATE);

    @Before public void site() throws Exception {
        Site.start();
        // A launch from an earlier test must not hold back this one's first tap.
        AuthFlow.lastLaunch = 0;
    }

    @Test public void pageLoginHookOpensTheAccountDialog() {
        // Offline, the page-ready script is not run, so the login hook is the last script the page was given.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.web);
        // The test calls onPageFinished itself with the site's address. Group 1 of the pattern
        // then captures the name of the JavaScript interface that the injected hook calls.
        page.getWebViewClient().onPageFinished(activity.web, "https://explorer-app.example/");
        Matcher call = Pattern.compile("window\\.voidralNativeLogin=function\\(\\)\\{(\\w+)\\.login\\(\\)").matcher(page.getLastEvaluatedJavascript());
        assertTrue(call.find());
        ((AuthFlow.Bridge) page.getJavascriptInterface(call.group(1))).login();
        // Calling login on that bridge must inject script that sets the dialog's mode to login and
        // opens it as a modal.
        assertTrue(page.getLastEvaluatedJavascript().contains("mode.value='login'"));
        assertTrue(page.getLastEvaluatedJavascript().contains("d.showModal()"));
    }

    @Test public void socialSignInOpensTheBrowserOnlyForKnownProvidersOnTheSite() throws Exception {
        Device.online();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthFlow.Bridge bridge = (AuthFlow.Bridge) shadowOf(activity.web).getJavascriptInterface("DrarorixAuth");
        // An unknown provider, or a known one while the page is on another host, must start no
        // activity.
        bridge.socialLogin("myspace");
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.web.loadUrl("https://elsewhere.example/");
        bridge.socialLogin("google");
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.web.loadUrl("https://explorer-app.example/");
        Uri begin = socialLogin(activity);
        assertEquals("/api/app-auth.php", begin.getPath());
        assertEquals("begin", begin.getQueryParameter("action"));
        assertEquals("google", begin.getQueryParameter("provider"));
        // The begin URL must carry the saved state as it is. Its challenge must be the SHA-256 of
        // the saved verifier's ASCII bytes through AuthFlow.b64, the same form Site compares at
        // exchange.
        assertEquals(auth.getString("state", null), begin.getQueryParameter("state"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(auth.getString("verifier", "").getBytes(StandardCharsets.US_ASCII));
        assertEquals(AuthFlow.b64(digest), begin.getQueryParameter("challenge"));
    }

    @Test public void returnThroughTheSiteSignsInAndReloadsOnce() throws Exception {
        Device.online();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The browser follows the begin URL to the site, which sends it back to the app.
        HttpURLConnection browser = (HttpURLConnection) new URL(socialLogin(main.get()).toString()).openConnection();
        // Without following redirects, the 302 from Site's begin step can be read. Its Location is
        // the callback URI with a fresh code and the state.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")));
        // The package manager must route that callback to AuthReturnActivity.
        assertEquals(AuthReturnActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(callback, 0).activityInfo.name);

        AuthReturnActivity back = Robolectric.buildActivity(AuthReturnActivity.class, callback).setup().get();
        Device.await(back::isFinishing);
        // These checks run only after back reports it is finishing.
        assertTrue(CookieManager.getInstance().getCookie("https://explorer-app.example/").contains("PHPSESSID="));
        assertTrue(auth.getBoolean("refresh", false));
        assertEquals(MainActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        // Two pause-resume cycles must give exactly one reload, so the refresh flag may act on one
        // resume only.
        main.pause().resume();
        main.pause().resume();
        assertEquals(1, shadowOf(main.get().web).getReloadInvocations());
    }

    @Test public void expiredForeignOrRefusedLinksDoNotSignIn() {
        // 43 characters, the same length as the codes Site issues: 32 random bytes in unpadded
        // base64url.
        String code = "A".repeat(43);
        auth.edit().putString("state", "s1").putString("verifier", "v").putLong("started", System.currentTimeMillis()).commit();
        // A state that differs from the saved one gets the same message as an old link.
        assertEquals("This sign-in link expired. Open Drarorix and sign in again.", returnText("s2", code));
        // Eleven minutes after start is already too old, so even the matching state is refused.
        auth.edit().putLong("started", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        assertEquals("This sign-in link expired. Open Drarorix and sign in again.", returnText("s1", code));

        // A code the site never issued: the exchange is refused.
        auth.edit().putLong("started", System.currentTimeMillis()).commit();
        AuthReturnActivity back = Robolectric.buildActivity(AuthReturnActivity.class, callback("s1", code)).setup().get();
        // Waits until the screen offers its way back, then expects the failure text and no stored
        // session cookie.
        Device.await(() -> Device.find(back.findViewById(android.R.id.content), "Open Drarorix") != null);
        assertNotNull(Device.find(back.findViewById(android.R.id.content), "Sign-in could not finish."));
        assertNull(CookieManager.getInstance().getCookie("https://explorer-app.example/"));
    }

    /**
     * Taps Google sign-in on the page's bridge and returns the data URI of the VIEW intent that
     * follows. The test fails if no such intent was started.
     */
    private Uri socialLogin(MainActivity activity) {
        ((AuthFlow.Bridge) shadowOf(activity.web).getJavascriptInterface("DrarorixAuth")).socialLogin("google");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getData();
    }

    private static Intent callback(String state, String code) {
        // Builds the callback the way Site's begin step writes its Location header: code first,
        // then state.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.drarorix.explorer://auth/callback?code=" + code + "&state=" + state));
    }

    private String returnText(String state, String code) {
        AuthReturnActivity back = Robolectric.buildActivity(AuthReturnActivity.class, callback(state, code)).setup().get();
        // A refused link must start no other activity.
        assertNull(shadowOf(back).getNextStartedActivity());
        View screen = back.findViewById(android.R.id.content);
        return Device.find(screen, "This sign-in link").getText().toString();
    }
}
