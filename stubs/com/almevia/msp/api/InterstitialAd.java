// Stand-in for the MSP ad SDK (see README): an interstitial ad, shown full screen by the stand-in
// ad server. A creative with a show error is reported to the load's listener as an error instead.
package com.almevia.msp.api;

import android.app.Activity;

import adserver.AdServer;

import java.util.Collections;

public class InterstitialAd extends BaseMSPAd {
    public InterstitialAd(AdRequest request, AdServer.Creative creative) {
        super(request, creative);
    }

    public void show(Activity activity) {
        if (AdServer.failsToShow(creative, m -> listener.onError(m, Collections.singletonMap("request_id", request.getUuid())))) {
            return;
        }
        AdServer.showFullScreen(activity, creative,
                this::click, null, () -> listener.onAdDismissed(this));
        AdServer.post(this::impression);
    }
}
