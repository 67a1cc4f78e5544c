/*
 * Stand-in for the fingerprint library behind com.e.a.a.a (not on Maven Central): set up, is
 * there hardware, is a fingerprint enrolled, authenticate. It hands on to the support library's
 * FingerprintManagerCompat, so it reports what the platform's fingerprint manager reports.
 */
package com.e.a.a.a;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

public final class FingerprintAuth {
    private static final int MODULE_TAG = 1;
    private static FingerprintManagerCompat manager;
    private static CancellationSignal signal;

    private FingerprintAuth() {
    }

    /** Sets up the fingerprint manager. */
    public static void initialize(Context context) {
        manager = FingerprintManagerCompat.from(context.getApplicationContext());
    }

    /** True when fingerprint hardware is present. */
    public static boolean isHardwarePresent() {
        return manager != null && manager.isHardwareDetected();
    }

    /** True when at least one fingerprint is enrolled. */
    public static boolean hasFingerprintRegistered() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /** Listens for a finger; a running authentication is cancelled first. */
    public static void authenticate(final FingerprintListener listener) {
        if (!isHardwarePresent() || !hasFingerprintRegistered()) {
            listener.onFailure(FailureReason.NO_FINGERPRINTS, true, null, MODULE_TAG, 0);
            return;
        }
        if (signal != null) {
            signal.cancel();
        }
        signal = new CancellationSignal();
        manager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                listener.onSuccess(MODULE_TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFailure(FailureReason.AUTHENTICATION_FAILED, false, null, MODULE_TAG, 0);
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                listener.onFailure(FailureReason.SENSOR_FAILED, true, errString, MODULE_TAG, errMsgId);
            }
        }, null);
    }
}
