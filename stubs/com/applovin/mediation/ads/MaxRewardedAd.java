// Stand-in for AppLovin MAX's MaxRewardedAd, filled from the stand-in ad server. The ad grants the
// reward once it has been on screen for the creative's length.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    /** One instance per ad unit, as in MAX. */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, id -> new MaxRewardedAd(id, activity));
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    Runnable reward(MaxAd ad) {
        return () -> ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
        });
    }
}
