// Stand-in for Yandex Mobile Ads' RewardedAd: showing opens the creative full screen, or reports
// the creative's show error; the ad grants the reward once it has been on screen for the creative's
// length.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

import adserver.AdServer;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public class RewardedAd {
    private final String adUnitId;
    private final AdServer.Creative creative;
    private RewardedAdEventListener listener;

    RewardedAd(String adUnitId, AdServer.Creative creative) {
        this.adUnitId = adUnitId;
        this.creative = creative;
    }

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (AdServer.failsToShow(creative, m -> listener.onAdFailedToShow(new AdError(m)))) return;
        AdServer.showFullScreen(activity, creative, () -> listener.onAdClicked(), () -> listener.onRewarded(new Reward() {
        }), () -> listener.onAdDismissed());
        AdServer.post(() -> {
            listener.onAdShown();
            listener.onAdImpression(new ImpressionData(adUnitId, creative));
        });
    }
}
