// Stand-in for Google Mobile Ads' RewardedAd, filled from the stand-in ad server. Showing opens
// the creative full screen, or reports the creative's show error; the ad grants the reward once it
// has been on screen for the creative's length.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import adserver.AdServer;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private final AdServer.Creative creative;
    private FullScreenContentCallback callback;
    private OnPaidEventListener onPaidEventListener;

    RewardedAd(AdServer.Creative creative) {
        this.creative = creative;
    }

    /**
     * The context and the request go unused in this stub, so anything set on the request has no
     * effect; Google's SDK sends the request's settings with the ad request.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        AdServer.post(() -> {
            AdServer.Creative creative = AdServer.fill(adUnitId);
            if (creative == null) {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            } else {
                loadCallback.onAdLoaded(new RewardedAd(creative));
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo(creative.network);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /**
     * Showing the same ad again opens it again in this stub; Google's SDK instead reports an
     * ad-reused error through onAdFailedToShowFullScreenContent.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (AdServer.failsToShow(creative, m -> {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(FullScreenContentCallback.ERROR_CODE_INTERNAL_ERROR, m));
        })) {
            return;
        }
        AdServer.showFullScreen(activity, creative, () -> {
            if (callback != null) callback.onAdClicked();
        }, () -> rewardListener.onUserEarnedReward(new RewardItem() {
        }), () -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        AdServer.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue("USD", Math.round(creative.price * 1e6)));
            }
        });
    }
}
