/*
 * Stand-in for the fingerprint library behind com.e.a.a.a (not on Maven Central): the listener
 * of one authentication.
 */
package com.e.a.a.a;

public interface FingerprintListener {
    /** The finger was recognised. */
    void onSuccess(int moduleTag);

    /** The finger was not recognised, or the sensor failed; fatal ends the authentication. */
    void onFailure(FailureReason reason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode);
}
