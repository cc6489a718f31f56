// Stand-in for the MSP ad SDK (see README): a banner ad and its view.
package com.almevia.msp.api;

import android.view.View;

import adserver.AdServer;

public class BannerAdView extends BaseMSPAd {
    private final View adView;

    public BannerAdView(AdRequest request, AdServer.Creative creative, View adView) {
        super(request, creative);
        this.adView = adView;
    }

    public View getAdView() {
        return adView;
    }
}
