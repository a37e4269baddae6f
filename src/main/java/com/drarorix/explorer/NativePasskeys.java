/*
 * Lets a page in the WebView create or use a per-credential Android Keystore EC key behind a
 * strong-biometric prompt, and sends each outcome back as a 'drarorix-native-passkey' window
 * event. A request enters through requestDeviceBiometric, which moves to the UI thread and calls
 * begin. begin checks the page origin and the options, picks or generates a key, and starts
 * BiometricPrompt with a Signature as its CryptoObject. The prompt callbacks, the Cancel button
 * and most error paths report through finish. finish clears the shared active and pending state,
 * so each request yields at most one result through it. Key metadata lives in private
 * SharedPreferences under "key." plus the credential id, while the key itself stays in
 * AndroidKeyStore under the stored alias.
 */
package com.drarorix.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drarorix Android biometric confirmation bridge.
 *
 * Android Keystore creates one non-exportable EC P-256 key per
 * credential and requires a fresh Class 3 biometric authentication
 * for each signature. This bridge only asks Android to unlock and
 * use that key after the system fingerprint dialog succeeds.
 */
public final class NativePasskeys {
  private final Activity owner;
  private final WebView web;
  private final SharedPreferences prefs;
  /**
   * Id of the request in progress, or null. begin refuses a new request while it is set, and
   * finish emits only for a matching id.
   */
  private String active;
  /**
   * Cancels the prompt of the active request. begin sets it just before authenticate, and it is
   * cleared together with active.
   */
  private CancellationSignal pending;

  public NativePasskeys(Activity activity, WebView webView) {
    owner = activity;
    web = webView;
    prefs = owner.getSharedPreferences(
        "drarorix-device-biometric", Context.MODE_PRIVATE);
  }

  /**
   * Answers only while the WebView shows https explorer-app.example on the default port and the activity is
   * alive; any exception while checking counts as false.
   */
  private boolean trusted() {
    try {
      final Uri u = Uri.parse(web.getUrl());
      return "https".equals(u.getScheme())
          && "explorer-app.example".equals(u.getHost())
          && (u.getPort() == -1 || u.getPort() == 443)
          && !owner.isFinishing() && !owner.isDestroyed();
    } catch (final Exception e) {
      return false;
    }
  }

  @JavascriptInterface
  public boolean supported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R; }

  @JavascriptInterface
  public boolean deviceBiometricSupported() { return supported(); }

  @JavascriptInterface
  public void request(String mode, String json, String id) {
    // This entry point never starts a prompt. It only answers with a reload error, which emit
    // sends only for a non-null id on the expected origin.
    owner.runOnUiThread(() -> emit(id, null, "Reload Drarorix to use the current fingerprint sign-in."));
  }

  @JavascriptInterface
  public void requestDeviceBiometric(final String mode, final String json, final String id) {
    // JavaScript bridge calls arrive off the UI thread, so the work is posted there. begin, the
    // prompt callbacks and finish then all read and write active and pending on that one thread.
    owner.runOnUiThread(() -> {
      String error = "Fingerprint could not start. Check your phone’s fingerprint and screen-lock settings.";
      try {
        begin(mode, json, id);
        return;
      } catch (final LinkageError e) {
        error = "Android fingerprint services could not initialise. No sign-in was completed.";
      } catch (final Exception ignored) {
      }
      // Every exception begin can throw comes after it set active to this id, so finish here
      // releases the claim and emits the error.
      finish(id, null, error);
    });
  }

  @JavascriptInterface
  public void cancel(String id) {
    cancelDeviceBiometric(id);
  }

  @JavascriptInterface
  public void cancelDeviceBiometric(String id) {
    owner.runOnUiThread(() -> {
      // Only the active id cancels. active is cleared before pending.cancel(), so the
      // onAuthenticationError that follows sees no match and sends no event for this request.
      if (id != null && id.equals(active)) {
        active = null;
        if (pending != null) pending.cancel();
        pending = null;
      }
    });
  }

  /**
   * Drops the active request and cancels its prompt without emitting; later callbacks for that id
   * then return early.
   */
  public void destroy() {
    active = null;
    if (pending != null) pending.cancel();
    pending = null;
  }

  public boolean onActivityResult(int request, int result, Intent data) { return false; }

  private void emit(final String id, final JSONObject credential, final String error) {
    // Nothing is dispatched once the page has left explorer-app.example. Building detail with JSONObject
    // escapes the id, messages and credential as JSON literals inside the script.
    if (id == null || !trusted()) return;
    try {
      final JSONObject detail = new JSONObject().put("id", id);
      // When an error is given it takes precedence and the credential is not sent.
      if (error != null) detail.put("error", error);
      else detail.put("credential", credential);

      final String js =
          "window.dispatchEvent(new CustomEvent('drarorix-native-passkey',"
          + "{detail:" + detail.toString() + "}));";
      web.evaluateJavascript(js, null);
    } catch (final Exception ignored) {
    }
  }

  private void finish(String id, JSONObject credential, String error) {
    // Ids other than the active request are ignored, so a second outcome for the same prompt is
    // dropped.
    if (id == null || !id.equals(active)) return;
    active = null;
    pending = null;
    emit(id, credential, error);
  }

  /**
   * Produces base64url without padding or line breaks. A 32-byte SHA-256 digest becomes 43
   * characters.
   */
  private static String enc(byte[] value) {
    return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  private KeyStore store() throws Exception {
    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // AndroidKeyStore must be loaded, with a null parameter, before aliases or keys can be read.
    keyStore.load(null);
    return keyStore;
  }

  private JSONObject saved(String id) {
    // An absent or unparsable entry yields null, which the selection loop skips.
    try { return new JSONObject(prefs.getString("key." + id, "")); }
    catch (final Exception e) { return null; }
  }

  private void forget(String id, JSONObject item, KeyStore keyStore) {
    // A failed keystore delete is ignored, but the preference entry is still removed so the
    // credential is no longer offered.
    try { keyStore.deleteEntry(item.optString("alias")); } catch (final Exception ignored) {}
    prefs.edit().remove("key." + id).apply();
  }

  private String bioError(int code) {
    // Maps canAuthenticate status codes to user messages; any other code gets the generic text.
    switch (code) {
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
        return "Add a fingerprint in Android Settings before setting up Drarorix fingerprint sign-in.";
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
        return "This phone has no supported secure fingerprint sensor.";
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        return "The fingerprint sensor is temporarily unavailable. Unlock your phone and retry.";
      default:
        return "Android fingerprint verification is unavailable. Check fingerprint and screen-lock settings.";
    }
  }

  private void begin(final String mode, final String json, final String id) throws Exception {
    // Requests failing these checks return with no event and without claiming active. The id
    // pattern allows 1 to 80 letters, digits and hyphens.
    if (!trusted() || id == null || !id.matches("[A-Za-z0-9-]{1,80}")
        || json == null || json.length() > 12000) return;
    if (active != null) {
      // A second request while one is open gets its own error through emit, leaving the open
      // prompt's state untouched.
      emit(id, null, "Finish or cancel the open fingerprint prompt first.");
      return;
    }
    // Claimed before the remaining checks, so every later failure, thrown or reported, passes
    // through finish and releases it.
    active = id;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      finish(id, null, "This fingerprint implementation requires Android 11 or newer.");
      return;
    }

    final boolean register = "register".equals(mode);
    if (!register && !"login".equals(mode)) throw new Exception("Invalid mode");

    final JSONObject options = new JSONObject(json);
    // Options must be version 1 for rpId explorer-app.example; the challenge must be 43 URL-safe
    // characters, i.e. 32 bytes.
    if (options.optInt("version") != 1 || !"explorer-app.example".equals(options.optString("rpId")))
      throw new Exception("Invalid relying party");
    final String challenge = options.getString("challenge");
    if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw new Exception("Invalid challenge");

    final BiometricManager biometricManager = owner.getSystemService(BiometricManager.class);
    // A missing BiometricManager is treated as having no hardware.
    final int biometricStatus = biometricManager == null
        ? BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        : biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    if (biometricStatus != BiometricManager.BIOMETRIC_SUCCESS) {
      finish(id, null, bioError(biometricStatus));
      return;
    }

    final KeyStore keys = store();
    // register reads existingIds and login reads allowedIds. An absent array leaves permitted
    // empty.
    final JSONArray array = options.optJSONArray(register ? "existingIds" : "allowedIds");
    final Set<String> permitted = new HashSet<>();
    if (array != null) for (int i = 0; i < array.length(); i++) permitted.add(array.getString(i));

    final String account = register ? options.getString("account") : "";
    if (register && !account.matches("[A-Za-z0-9_-]{43}"))
      throw new Exception("Invalid account handle");

    // Pick the most recently used stored key that matches; on register,
    // keys of this account the server no longer knows are removed.
    String selectedId = null;
    JSONObject selected = null;
    long bestUsed = -1L;
    // The key set is copied before the loop, which may remove entries through forget.
    final List<String> all = new ArrayList<>(prefs.getAll().keySet());
    for (final String key : all) {
      if (!key.startsWith("key.")) continue;
      final String currentId = key.substring(4);
      final JSONObject item = saved(currentId);
      if (item == null) continue;
      if (register && !account.equals(item.optString("account"))) continue;
      if (register && !permitted.contains(currentId)) { forget(currentId, item, keys); continue; }
      // On login an empty allow list accepts any stored key, whatever its account.
      if (!register && !permitted.isEmpty() && !permitted.contains(currentId)) continue;
      // Entries whose keystore alias is gone are skipped but kept in preferences.
      if (!keys.containsAlias(item.optString("alias"))) continue;
      // With >=, a later entry wins a tie, and an entry without "used" reads as 0, which still
      // beats the initial -1. For used values 5, 9 and 9, the second 9 is selected.
      if (item.optLong("used") >= bestUsed) {
        bestUsed = item.optLong("used");
        selectedId = currentId;
        selected = item;
      }
    }

    // On register a matching key is reused; a new one is generated only when none matched.
    if (selected == null && register) {
      final String alias = "drarorix-fingerprint-" + UUID.randomUUID();
      final KeyPairGenerator generator = KeyPairGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      // A timeout of 0 with BIOMETRIC_STRONG requires a biometric authentication for each signing
      // operation, and a new enrollment permanently invalidates the key.
      generator.initialize(new KeyGenParameterSpec.Builder(alias,
              KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setUserAuthenticationRequired(true)
          .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
          .setInvalidatedByBiometricEnrollment(true)
          .build());
      final KeyPair generated = generator.generateKeyPair();
      // The credential id is the base64url SHA-256 of the encoded public key, 43 characters long.
      selectedId = enc(MessageDigest.getInstance("SHA-256")
          .digest(generated.getPublic().getEncoded()));
      selected = new JSONObject()
          .put("alias", alias)
          .put("account", account)
          .put("name", options.optString("name", "Drarorix account"))
          .put("used", System.currentTimeMillis());
      // Stored before the prompt, so the key persists even if the user cancels. On the next
      // register it survives only if the page lists its id in existingIds.
      prefs.edit().putString("key." + selectedId, selected.toString()).apply();
    }

    if (selected == null) {
      // Reached only on login, when no stored key passed the filters.
      finish(id, null,
          "Fingerprint is not set up for this account on this phone. Sign in with email, then set it up in Profile.");
      return;
    }

    final String alias = selected.getString("alias");
    final Signature unlocked = Signature.getInstance("SHA256withECDSA");
    try {
      // The key can be bound to the Signature before authentication; the prompt then authorises
      // this exact Signature object.
      unlocked.initSign((PrivateKey) keys.getKey(alias, null));
    } catch (final KeyPermanentlyInvalidatedException e) {
      // Android invalidates the key after fingerprint enrollment changes,
      // so the local alias is removed.
      forget(selectedId, selected, keys);
      finish(id, null, "Your fingerprint settings changed. Sign in with email and set up fingerprint again.");
      return;
    }

    // The public key is read from the keystore certificate in its X.509 encoded form and is
    // returned with the signature.
    final byte[] spki = keys.getCertificate(alias).getPublicKey().getEncoded();
    // The signed bytes come from DeviceBiometricProof.message over mode, challenge and credential
    // id.
    final byte[] payload = DeviceBiometricProof.message(mode, challenge, selectedId);
    pending = new CancellationSignal();
    // Effectively final copies for use inside the callback.
    final JSONObject savedCredential = selected;
    final String savedId = selectedId;
    // The Cancel button and the callbacks run on the main executor, and all of them report through
    // finish.
    new BiometricPrompt.Builder(owner)
        .setTitle(register ? "Set up Drarorix fingerprint" : "Sign in to Drarorix")
        .setSubtitle(selected.optString("name", "Verify your fingerprint"))
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .setNegativeButton("Cancel", owner.getMainExecutor(),
            (dialog, which) -> finish(id, null, "Fingerprint cancelled. No sign-in was completed."))
        .build()
        .authenticate(new BiometricPrompt.CryptoObject(unlocked), pending,
            owner.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
              @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // A success after cancellation, or once the page has left explorer-app.example, yields no
                // signature.
                if (!id.equals(active) || !trusted()) return;
                try {
                  // The prompt returns the Signature it authorised inside its CryptoObject,
                  // unlocked for this sign operation.
                  final Signature signer = result.getCryptoObject() == null
                      ? null : result.getCryptoObject().getSignature();
                  if (signer == null) throw new SignatureException("No authorised signature");
                  signer.update(payload);
                  final byte[] signature = signer.sign();
                  // Refreshing "used" before saving makes this key rank first in the next
                  // selection.
                  savedCredential.put("used", System.currentTimeMillis());
                  prefs.edit().putString("key." + savedId, savedCredential.toString()).apply();
                  finish(id, new JSONObject()
                      .put("type", "drarorix-device-biometric-v1")
                      .put("id", savedId)
                      .put("publicKey", enc(spki))
                      .put("signature", enc(signature)), null);
                } catch (final Exception e) {
                  finish(id, null, "Fingerprint confirmation could not sign the request. Please retry.");
                }
              }

              @Override public void onAuthenticationError(int code, CharSequence text) {
                // Errors arriving after finish, destroy or a cancel from the page are ignored
                // because active no longer matches.
                if (!id.equals(active)) return;
                final String message = code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                    || code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                    ? "Fingerprint cancelled. No sign-in was completed."
                    : "Android could not confirm your fingerprint (" + code + "). Unlock your phone and retry.";
                finish(id, null, message);
              }
            });
  }
}
