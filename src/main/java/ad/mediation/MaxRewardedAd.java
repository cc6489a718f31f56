package ad.mediation;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * MAX rewarded ad. It listens for the reward itself so that dismissal can report whether one was
 * earned.
 */
public class MaxRewardedAd extends AdAdapter implements MaxRewardedAdListener, MaxAdRevenueListener {
    private com.applovin.mediation.ads.MaxRewardedAd rewardedAd;
    protected boolean rewardEarned = false;

    @Override
    public boolean isReady() {
        return !showing && rewardedAd != null && rewardedAd.isReady();
    }

    @Override
    protected void loadAd() {
        if (rewardedAd == null) {
            rewardedAd = com.applovin.mediation.ads.MaxRewardedAd.getInstance(adUnitId, activity);
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(this);
        }
        rewardedAd.loadAd();
    }

    @Override
    protected boolean isNoFillError(int code, String message) {
        return code == MaxErrorCode.NO_FILL;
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
        rewardEarned = true;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        loading = false;
        price = ad.getRevenue();
        networkName = ad.getNetworkName();
        if (loadListener != null) loadListener.onLoaded(this);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        loading = false;
        if (loadListener != null) loadListener.onLoadError(this, error.getCode(), error.getMessage());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (showListener != null) showListener.onShown(this);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        showing = false;
        if (showListener != null) showListener.onDismissed(this, rewardEarned);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (showListener != null) showListener.onClick(this);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // MAX revenue is already USD per impression.
        price = ad.getRevenue();
        currency = "USD";
        networkName = ad.getNetworkName();
        if (setupListener != null) setupListener.onSetup(this);
    }
}
