// Stand-in for Yandex Mobile Ads' InterstitialAd: showing opens the creative full screen, or
// reports the creative's show error.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

import adserver.AdServer;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {
    private final String adUnitId;
    private final AdServer.Creative creative;
    private InterstitialAdEventListener listener;

    InterstitialAd(String adUnitId, AdServer.Creative creative) {
        this.adUnitId = adUnitId;
        this.creative = creative;
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        // Each event goes to the listener unchecked, so a show before setAdEventListener throws
        // here, which Yandex's SDK does not require.
        if (AdServer.failsToShow(creative, m -> listener.onAdFailedToShow(new AdError(m)))) return;
        AdServer.showFullScreen(activity, creative, () -> listener.onAdClicked(), null, () -> listener.onAdDismissed());
        AdServer.post(() -> {
            listener.onAdShown();
            listener.onAdImpression(new ImpressionData(adUnitId, creative));
        });
    }
}
