// Stand-in for Google Mobile Ads' AdView: a banner filled from the stand-in ad server. Its
// impression and paid event come once per loaded ad, when the ad is first on screen (attached to a
// window).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import adserver.AdServer;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size is ignored here, unlike Google Mobile Ads, whose AdView sizes its banner by it and
     * needs it set before loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        AdServer.post(() -> {
            AdServer.Creative creative = AdServer.fill(adUnitId);
            if (creative == null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
                return;
            }
            responseInfo = new ResponseInfo(creative.network);
            View view = AdServer.view(getContext(), creative, () -> adListener.onAdClicked());
            view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    AdServer.post(() -> {
                        adListener.onAdImpression();
                        if (onPaidEventListener != null) {
                            onPaidEventListener.onPaidEvent(new AdValue("USD", Math.round(creative.price * 1e6)));
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            removeAllViews();
            addView(view);
            adListener.onAdLoaded();
        });
    }
}
