/*
 * Adapts the Yandex rewarded SDK to the same load, show and dismiss cycle as the interstitial
 * adapter, with one extra piece of state for each show. show clears rewardEarned before it hands
 * the ad to the SDK, onRewarded sets it during the show, and onAdDismissed passes it to
 * showListener. A close without a reward therefore reports false, and a close after one reports
 * true. Fields such as loading, showing and the listeners come from YandexAdapterBase.
 */
package ad.mediation;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

/**
 * Yandex rewarded ad. It listens for the reward itself so that dismissal can report whether one
 * was earned.
 */
public class YandexRewardedAd extends YandexAdapterBase
        implements RewardedAdLoadListener, RewardedAdEventListener {
    private RewardedAdLoader loader;
    private RewardedAd rewardedAd = null;
    /**
     * Set only by onRewarded and reset only by show, so after a dismissal it still holds the value
     * from the last show.
     */
    protected boolean rewardEarned = false;

    @Override
    public boolean isReady() {
        return !showing && rewardedAd != null && !loading;
    }

    @Override
    protected void loadAd() {
        if (loader == null) {
            loader = new RewardedAdLoader(activity);
            loader.setAdLoadListener(this);
        }
        loader.loadAd(new AdRequestConfiguration.Builder(adUnitId).build());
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
        rewardedAd.setAdEventListener(this);
        rewardedAd.show(activity);
    }

    @Override
    public void onAdLoaded(RewardedAd ad) {
        loading = false;
        rewardedAd = ad;
        // Yandex names no network before the impression.
        networkName = "yandex";
        if (loadListener != null) loadListener.onLoaded(this);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        loading = false;
        rewardedAd = null;
        if (loadListener != null) loadListener.onLoadError(this, error.getCode(), error.getDescription());
    }

    @Override
    public void onRewarded(Reward reward) {
        // The Reward's amount and type are not kept; only the fact that a reward arrived reaches
        // the listener.
        rewardEarned = true;
    }

    @Override
    public void onAdFailedToShow(AdError error) {
        rewardedAd = null;
        showing = false;
        // Yandex's show error carries no code.
        if (showListener != null) showListener.onShowError(this, 0, error.getDescription());
    }

    @Override
    public void onAdDismissed() {
        // Dropping the ad makes isReady false until the next load.
        rewardedAd = null;
        showing = false;
        // Reports false when onRewarded did not fire between this show and its dismissal.
        if (showListener != null) showListener.onDismissed(this, rewardEarned);
    }
}
