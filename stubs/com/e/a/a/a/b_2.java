/*
 * Stand-in for the fingerprint library behind com.e.a.a.a (not on Maven Central): the listener
 * of one authentication.
 */
package com.e.a.a.a;

public interface b_2 {
    /** The finger was recognised. */
    void a(int moduleTag);

    /** The finger was not recognised, or the sensor failed; fatal ends the authentication. */
    void a(a_2 reason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode);
}
