/*
 * Builds the exact bytes for a device biometric proof, and throws IllegalArgumentException for an
 * operation other than register or login or for a malformed challenge or user identifier.
 */
package com.drarorix.explorer;

import java.nio.charset.StandardCharsets;

/**
 * Builds the fixed-format message for a device biometric proof.
 */
final class DeviceBiometricProof {
    static byte[] message(String operation, String challenge, String userIdentifier) {
        if ((!"register".equals(operation) && !"login".equals(operation))
                || challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}")
                || userIdentifier == null || !userIdentifier.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Invalid fingerprint challenge");
        }
        // The five fields are joined by newlines; the checks above keep any newline out of them,
        // so the field layout cannot shift.
        return ("Drarorix device biometric v1\n" + operation + "\nexplorer-app.example\n" + challenge + "\n" + userIdentifier)
                .getBytes(StandardCharsets.UTF_8);
    }
}
