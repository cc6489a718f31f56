/*
 * Loads and shows AdMob rewarded ads, either one request at a time or through the rewarded
 * preloader when the inherited usePreloader is set. Load callbacks clear loading and report to
 * loadListener. show either takes an ad from the preload pool or uses the one it holds.
 * fullScreenCallback reports clicks, display, dismissal and show errors to showListener.
 * rewardEarned is reset on each show and set by the reward callback, then passed to onDismissed so
 * the listener learns whether the user earned the reward.
 */
package ad.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;

public class RewardedAdapter extends AdAdapterBase implements OnUserEarnedRewardListener {
    private RewardedAd rewardedAd = null;
    protected boolean rewardEarned = false;

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        rewardEarned = true;
    }

    @Override
    public boolean isReady() {
        // Ready means not showing, and either a fully loaded ad is held or, with the preloader,
        // the pool has an ad for this unit.
        return !showing && ((rewardedAd != null && !loading) ||
                (usePreloader && RewardedAdPreloader.isAdAvailable(adUnitId)));
    }

    @Override
    protected void loadAd() {
        // In preloader mode no ad is stored at load time; show polls one from the pool.
        if (usePreloader) {
            PreloadConfiguration cfg = new PreloadConfiguration.Builder(adUnitId).setBufferSize(bufferSize).build();
            RewardedAdPreloader.start(adUnitId, cfg, new PreloadCallbackV2() {
                @Override
                public void onAdsExhausted(@NonNull String adUnitId) {
                    loading = false;
                    rewardedAd = null;
                    if (loadListener != null) {
                        // Code -2 marks an exhausted preload pool, set apart from the -1 that load
                        // and show report.
                        loadListener.onLoadError(RewardedAdapter.this, -2, "exhaust");
                    }
                }

                @Override
                public void onAdPreloaded(@NonNull String adUnitId, @Nullable ResponseInfo responseInfo) {
                    loading = false;
                    // If the response info or its adapter info is absent, the exception path falls
                    // back to "admob".
                    try {
                        networkName = responseInfo.getLoadedAdapterResponseInfo().getAdSourceName();
                    } catch (Exception e) {
                        e.printStackTrace();
                        networkName = "admob";
                    }
                    if (loadListener != null) loadListener.onLoaded(RewardedAdapter.this);
                }

                @Override
                public void onAdFailedToPreload(@NonNull String adUnitId, @NonNull AdError adError) {
                    loading = false;
                    rewardedAd = null;
                    if (loadListener != null) {
                        loadListener.onLoadError(RewardedAdapter.this, adError.getCode(), adError.getMessage());
                    }
                }
            });
        } else {
            RewardedAd.load(activity, adUnitId,
                    useAdManagerRequest ? new AdManagerAdRequest.Builder().build() : new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            loading = false;
                            rewardedAd = ad;
                            // Callbacks are attached before onLoaded, so a show started from the
                            // listener already reports through fullScreenCallback.
                            rewardedAd.setOnPaidEventListener(RewardedAdapter.this);
                            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
                            resolveSourceName(rewardedAd);
                            if (loadListener != null) loadListener.onLoaded(RewardedAdapter.this);
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            loading = false;
                            rewardedAd = null;
                            if (loadListener != null) {
                                loadListener.onLoadError(RewardedAdapter.this, adError.getCode(), adError.getMessage());
                            }
                        }
                    }
            );
        }
    }

    private void resolveSourceName(RewardedAd ad) {
        try {
            // A missing adapter info yields "admob" directly; on an exception, networkName keeps
            // its previous value.
            networkName = ad.getResponseInfo().getLoadedAdapterResponseInfo() != null ?
                    ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName() : "admob";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(ShowListener sl) {
        // A show that is not ready reports -1 at once and leaves showListener unchanged.
        if (!isReady()) {
            sl.onShowError(this, -1, "Ad not ready");
            return;
        }
        this.showListener = sl;
        if (usePreloader) {
            // The polled ad replaces any held one and gets the same callbacks that the direct load
            // attaches.
            rewardedAd = RewardedAdPreloader.pollAd(adUnitId);
            if (rewardedAd != null) {
                resolveSourceName(rewardedAd);
                rewardedAd.setFullScreenContentCallback(fullScreenCallback);
                rewardedAd.setOnPaidEventListener(this);
            }
        }
        // If the pool returned no ad, nothing is shown and no listener is called.
        if (rewardedAd != null) {
            showing = true;
            rewardEarned = false;
            rewardedAd.show(activity, this);
        }
    }

    FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            if (showListener != null) showListener.onClick(RewardedAdapter.this);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Dropping the ad after dismissal or a failed show means a held ad is shown at most
            // once.
            rewardedAd = null;
            showing = false;
            if (showListener != null) showListener.onDismissed(RewardedAdapter.this, rewardEarned);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            rewardedAd = null;
            showing = false;
            if (showListener != null) {
                showListener.onShowError(RewardedAdapter.this, adError.getCode(), adError.getMessage());
            }
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (showListener != null) showListener.onShown(RewardedAdapter.this);
        }
    };
}
