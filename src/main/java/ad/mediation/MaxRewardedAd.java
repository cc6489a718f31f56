/*
 * MAX rewarded adapter. It registers for ad, revenue and reward events; the reward event sets
 * rewardEarned, which onAdHidden in MaxAdapterBase passes to the listener when the ad is
 * dismissed.
 */
package ad.mediation;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * MAX rewarded ad. It listens for the reward itself so that dismissal can report whether one was
 * earned.
 */
public class MaxRewardedAd extends MaxAdapterBase implements MaxRewardedAdListener {
    private com.applovin.mediation.ads.MaxRewardedAd rewardedAd;

    @Override
    public boolean isReady() {
        // Not ready while showing, before the first load, or until MAX reports the ad ready.
        return !showing && rewardedAd != null && rewardedAd.isReady();
    }

    @Override
    protected void loadAd() {
        if (rewardedAd == null) {
            // The SDK ad comes from MAX's getInstance for the ad unit, is fetched once and kept
            // for later loads.
            rewardedAd = com.applovin.mediation.ads.MaxRewardedAd.getInstance(adUnitId, activity);
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(this);
        }
        rewardedAd.loadAd();
    }

    @Override
    public void show(ShowListener sl) {
        // A refused show reports -1 and does not store the listener.
        if (!isReady()) {
            sl.onShowError(this, -1, "Ad not ready");
            return;
        }
        showListener = sl;
        showing = true;
        // Cleared before each show so that a reward from an earlier show is not reported for this one.
        rewardEarned = false;
        rewardedAd.showAd();
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Set only here; show clears it before each new show.
        rewardEarned = true;
    }
}
