/*
 * Stand-in for the phone's fingerprint sensor: a Robolectric shadow of BiometricPrompt that keeps
 * the open prompt's CryptoObject, executor and callback, so a run can touch the sensor (success
 * with that same CryptoObject) or cancel, and that honours the prompt's CancellationSignal.
 * Robolectric's own shadow answers success with no CryptoObject, so no key could sign.
 */
package com.drarorix.explorer.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class FingerprintSensor {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // Unlike Android's BiometricPrompt, which shows the system dialog and reads the sensor,
        // this shows nothing and answers only through touch, cancel or the signal. A second call
        // replaces the open prompt's callback.
        FingerprintSensor.crypto = crypto;
        FingerprintSensor.executor = executor;
        FingerprintSensor.callback = callback;
        cancel.setOnCancelListener(() -> end(open -> open.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Fingerprint operation cancelled.")));
    }

    /** Whether a prompt is waiting for a finger. */
    public static boolean waiting() { return callback != null; }

    /** A finger the phone knows: success, holding the CryptoObject the prompt was given. */
    public static void touch() {
        BiometricPrompt.CryptoObject unlocked = crypto;
        end(open -> open.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(unlocked, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** The user closes the prompt. */
    public static void cancel() { end(open -> open.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Fingerprint operation cancelled by user.")); }

    /** A prompt ends once: later touches and cancels find nothing open. */
    private static void end(Consumer<BiometricPrompt.AuthenticationCallback> outcome) {
        BiometricPrompt.AuthenticationCallback open = callback;
        Executor on = executor;
        reset();
        if (open != null) on.execute(() -> outcome.accept(open));
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
