// Stand-in for AppLovin MAX's MaxAdView: a banner view filled from the stand-in ad server. An Amazon
// bid given as the local extra "amazon_ad_response" takes part in the next load's auction, as MAX's
// APS adapter does. MAX counts a banner's impression when it loads, so revenue follows each load.
// This stand-in never refreshes on its own, so auto refresh and extra parameters change nothing.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, Object> localExtras = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        AdServer.post(() -> {
            AdServer.Creative creative = AdServer.fill(adUnitId);
            // An Amazon bid counts for one load; the higher price wins.
            Object bid = localExtras.remove("amazon_ad_response");
            if (bid instanceof DTBAdResponse) {
                for (DTBAdSize size : ((DTBAdResponse) bid).getDTBAds()) {
                    AdServer.Creative aps = AdServer.fill(size.getSlotUUID());
                    if (aps != null && (creative == null || aps.price > creative.price)) creative = aps;
                }
            }
            if (creative == null) {
                listener.onAdLoadFailed(adUnitId, new MaxError(MaxErrorCode.NO_FILL, "No Fill"));
                return;
            }
            MaxAd ad = new MaxAd(creative.network, creative.price);
            removeAllViews();
            addView(AdServer.view(getContext(), creative, () -> listener.onAdClicked(ad)));
            listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }
}
