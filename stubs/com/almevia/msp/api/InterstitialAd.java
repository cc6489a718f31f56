// Stand-in for the MSP ad SDK (see README): an interstitial ad, shown full screen by the stand-in
// ad server.
package com.almevia.msp.api;

import android.app.Activity;

import adserver.AdServer;

public class InterstitialAd extends BaseMSPAd {
    public InterstitialAd(AdRequest request, AdServer.Creative creative) {
        super(request, creative);
    }

    public void show(Activity activity) {
        AdServer.showFullScreen(activity, creative,
                this::click, () -> listener.onAdDismissed(this));
        AdServer.post(this::impression);
    }
}
