/*
 * Drives the NativePasskeys object that MainActivity adds to its WebView as DrarorixPasskeys,
 * under Robolectric, with the in-memory AndroidKeyStore provider installed and FingerprintSensor
 * answering the biometric prompt. Each request passes a mode, an options JSON and a request id to
 * requestDeviceBiometric. The answer is read back from the last script evaluated on the WebView,
 * which dispatches a CustomEvent whose detail carries the id and either an error or a credential.
 * touched plays a confirmed fingerprint and idles the main looper so the result reaches the page.
 * verifies checks a credential's signature with the JDK over DeviceBiometricProof.message.
 */
package com.drarorix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.drarorix.explorer.stubs.FingerprintSensor;
import com.drarorix.explorer.stubs.KeyStoreStandIn;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class PasskeysTest {
    /**
     * 43 characters is the unpadded base64url length of 32 bytes.
     */
    private static final String CHALLENGE = "c".repeat(43), ACCOUNT = "a".repeat(43);
    private MainActivity activity;
    private NativePasskeys passkeys;
    private ShadowBiometricManager biometrics;

    @Before public void sitePage() {
        // Installed before the activity is built, so any key the requests make or read lands in
        // the in-memory store.
        KeyStoreStandIn.install();
        Device.online();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        passkeys = (NativePasskeys) shadowOf(activity.web).getJavascriptInterface("DrarorixPasskeys");
        biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // Biometrics report as available, so requests go on to the prompt unless a test changes
        // this.
        biometrics.setCanAuthenticate(true);
    }

    @Test public void registerThenLoginSignWithOneDeviceKey() throws Exception {
        request("login", "{\"version\":1,\"rpId\":\"explorer-app.example\",\"challenge\":\"" + CHALLENGE + "\"}", "r0");
        // No register has run yet, so there is no key to sign with and the page hears this error.
        assertTrue(event().getString("error").startsWith("Fingerprint is not set up for this account on this phone."));

        JSONObject first = touched("register", "[]", "r1");
        assertEquals("drarorix-device-biometric-v1", first.getString("type"));
        byte[] publicKey = Base64.getUrlDecoder().decode(first.getString("publicKey"));
        // The id must be the SHA-256 digest of the X.509-encoded public key, encoded with
        // AuthFlow.b64.
        assertEquals(AuthFlow.b64(MessageDigest.getInstance("SHA-256").digest(publicKey)), first.getString("id"));
        assertTrue(verifies(first, "register"));

        String existing = "[\"" + first.getString("id") + "\"]";
        // Registering again with that id listed must give back the same credential id, and the
        // login below must return the same public key.
        assertEquals(first.getString("id"), touched("register", existing, "r2").getString("id"));
        JSONObject login = touched("login", existing, "r3");
        assertEquals(first.getString("publicKey"), login.getString("publicKey"));
        assertTrue(verifies(login, "login"));
    }

    @Test public void openPromptsCancelsAndUnavailableSensorsAnswerAsTheyShould() throws Exception {
        request("register", options("[]"), "r1");
        // The first request leaves a prompt open. The second, sent while it is open, must be
        // refused at once under its own id.
        assertTrue(FingerprintSensor.waiting());
        request("register", options("[]"), "r2");
        assertEquals("r2", event().getString("id"));
        assertEquals("Finish or cancel the open fingerprint prompt first.", event().getString("error"));
        // The page's cancel ends the prompt through its CancellationSignal. The page must then
        // hear nothing more: its last evaluated script stays as it was.
        String before = shadowOf(activity.web).getLastEvaluatedJavascript();
        passkeys.cancelDeviceBiometric("r1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FingerprintSensor.waiting());
        assertEquals(before, shadowOf(activity.web).getLastEvaluatedJavascript());

        // Robolectric answers its authenticator type as the result: here, no enrolled fingerprint.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        request("register", options("[]"), "r3");
        assertEquals("Add a fingerprint in Android Settings before setting up Drarorix fingerprint sign-in.", event().getString("error"));

        // On another host, a request must neither open a prompt nor send the page any answer.
        activity.web.loadUrl("https://elsewhere.example/");
        before = shadowOf(activity.web).getLastEvaluatedJavascript();
        request("register", options("[]"), "r4");
        assertFalse(FingerprintSensor.waiting());
        assertEquals(before, shadowOf(activity.web).getLastEvaluatedJavascript());
    }

    /**
     * existingIds and allowedIds get the same list, so one helper serves both register and login.
     */
    private static String options(String existingIds) {
        return "{\"version\":1,\"rpId\":\"explorer-app.example\",\"challenge\":\"" + CHALLENGE
                + "\",\"account\":\"" + ACCOUNT + "\",\"existingIds\":" + existingIds + ",\"allowedIds\":" + existingIds + "}";
    }

    private void request(String mode, String json, String id) { passkeys.requestDeviceBiometric(mode, json, id); }

    /** A request that the user confirms on the sensor; the credential the page then hears. */
    private JSONObject touched(String mode, String ids, String id) throws Exception {
        request(mode, options(ids), id);
        FingerprintSensor.touch();
        // Idling the main looper lets work queued there run before the page's last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject detail = event();
        assertEquals(id, detail.getString("id"));
        return detail.getJSONObject("credential");
    }

    /** The detail of the drarorix-native-passkey event in the last script the page was given. */
    private JSONObject event() throws Exception {
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.dispatchEvent(new CustomEvent('drarorix-native-passkey',{detail:"));
        // Cuts out the JSON between "{detail:" (8 characters, hence the + 8) and the closing
        // "}));" of the dispatch call.
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}));")));
    }

    private static boolean verifies(JSONObject credential, String mode) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(credential.getString("publicKey"))));
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(key);
        // The signature must cover DeviceBiometricProof.message for this mode, the test challenge
        // and the credential id.
        check.update(DeviceBiometricProof.message(mode, CHALLENGE, credential.getString("id")));
        return check.verify(Base64.getUrlDecoder().decode(credential.getString("signature")));
    }
}
