// Stand-in for the MSP ad SDK (see README): a native ad, its texts from the registered creative.
package com.almevia.msp.api;

import adserver.AdServer;

public class NativeAd extends BaseMSPAd {
    public NativeAd(AdRequest request, AdServer.Creative creative) {
        super(request, creative);
    }

    public String getTitle() {
        return creative.title;
    }

    public String getBody() {
        return creative.body;
    }

    public String getAdvertiser() {
        return creative.advertiser;
    }

    public String getCallToAction() {
        return creative.callToAction;
    }

    public String getIconUrl() {
        return creative.iconUrl;
    }
}
