// Stand-in for Yandex Mobile Ads' InterstitialAdLoader, filled from the stand-in ad server.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import adserver.AdServer;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    /**
     * The context is ignored here; Yandex's loader uses it, but this loader fills only from
     * AdServer.
     */
    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        String adUnitId = configuration.getAdUnitId();
        AdServer.post(() -> {
            AdServer.Creative creative = AdServer.fill(adUnitId);
            if (creative == null) {
                listener.onAdFailedToLoad(new AdRequestError(AdRequestError.Code.NO_FILL, "Ad request completed successfully, but there are no ads available."));
            } else {
                listener.onAdLoaded(new InterstitialAd(adUnitId, creative));
            }
        });
    }
}
