/*
 * Stand-in for the fingerprint library behind com.e.a.a.a (not on Maven Central): why an
 * authentication failed. The work is handed on to the support library's FingerprintManagerCompat.
 */
package com.e.a.a.a;

public enum FailureReason {
    /** A finger was read but not recognised. */
    AUTHENTICATION_FAILED,
    /** The sensor or the framework reported an error. */
    SENSOR_FAILED,
    /** No fingerprint hardware, or none enrolled. */
    NO_FINGERPRINTS
}
