// Stand-in for AppLovin MAX: what its interstitial and rewarded ads share. A load fills from the
// stand-in ad server; a show opens the creative full screen, or reports the creative's show error.
package com.applovin.mediation.ads;

import android.app.Activity;

import adserver.AdServer;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;

abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final Activity activity;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private AdServer.Creative creative;

    MaxFullscreenAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        AdServer.post(() -> {
            creative = AdServer.fill(adUnitId);
            if (creative == null) {
                listener.onAdLoadFailed(adUnitId, new MaxError(MaxErrorCode.NO_FILL, "No Fill"));
            } else {
                listener.onAdLoaded(new MaxAd(creative.network, creative.price));
            }
        });
    }

    public boolean isReady() {
        return creative != null;
    }

    /** Shows the loaded ad once: displayed and revenue come after the call, hidden on dismissal. */
    public void showAd() {
        AdServer.Creative shown = creative;
        if (shown == null) return;
        creative = null;
        MaxAd ad = new MaxAd(shown.network, shown.price);
        if (AdServer.failsToShow(shown, m -> listener.onAdDisplayFailed(ad, new MaxError(MaxErrorCode.AD_DISPLAY_FAILED, m)))) {
            return;
        }
        AdServer.showFullScreen(activity, shown, () -> listener.onAdClicked(ad), reward(ad), () -> listener.onAdHidden(ad));
        AdServer.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    /** What a show of ad grants once it has run its length: nothing, but for a rewarded ad. */
    Runnable reward(MaxAd ad) {
        return null;
    }
}
