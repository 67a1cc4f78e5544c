/*
 * Loads and shows ads from the Google Mobile Ads SDK through static calls. init and
 * loadInterstitial create one interstitial in a shared static field and start loading it.
 * showInterstitial and onAppExit show that interstitial only once isLoaded reports true, and
 * loadBanner loads a fresh request into the banner it is given. Every method swallows exceptions,
 * so a failed load, or a show before any load, does nothing visible.
 */
package com.belnorex.privacyvault;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {
    static InterstitialAd interstitialAd;

    public static void showInterstitial() {

        try {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        } catch (Exception e) {
        }
    }
    public static void loadInterstitial(Context context) {
        try {
            // Create the interstitial
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.full));

            AdRequest request = new AdRequest.Builder().build();

            // Begin loading
            interstitialAd.loadAd(request);
        } catch (Exception e) {
        }
    }


    public static void init(Context context) {
        loadInterstitial(context);
    }

    public static void onAppExit() {
        showInterstitial();
    }

    public static void loadBanner(AdView view) {
        try {
            AdRequest request = new AdRequest.Builder().build();
            view.loadAd(request);
        } catch (Exception ignored) {
        }
    }
}
