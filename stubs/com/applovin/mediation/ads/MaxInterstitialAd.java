// Stand-in for AppLovin MAX's MaxInterstitialAd, filled from the stand-in ad server.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
