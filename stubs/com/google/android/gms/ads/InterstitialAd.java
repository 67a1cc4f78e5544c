/*
 * Stand-in for Google Mobile Ads' InterstitialAd, which this build can't get (not on Maven
 * Central). Ads are not rebuilt: an interstitial is never loaded, so it is never shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
