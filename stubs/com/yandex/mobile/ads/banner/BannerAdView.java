// Stand-in for Yandex Mobile Ads' BannerAdView: a banner filled from the stand-in ad server. Its
// impression comes once per loaded ad, when the ad is first on screen (attached to a window).
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerAdView extends FrameLayout {
    private String adUnitId;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Empty in this stub, so the size is dropped; Yandex's BannerAdView uses it to size the banner
     * and the ad it requests.
     */
    public void setAdSize(BannerAdSize adSize) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored in this stub; Yandex's view sends the request's settings with the ad
     * request.
     */
    public void loadAd(AdRequest request) {
        AdServer.post(() -> {
            AdServer.Creative creative = AdServer.fill(adUnitId);
            if (creative == null) {
                listener.onAdFailedToLoad(new AdRequestError(AdRequestError.Code.NO_FILL, "Ad request completed successfully, but there are no ads available."));
                return;
            }
            View view = AdServer.view(getContext(), creative, () -> listener.onAdClicked());
            view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    AdServer.post(() -> listener.onImpression(new ImpressionData(adUnitId, creative)));
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            removeAllViews();
            addView(view);
            listener.onAdLoaded();
        });
    }
}
