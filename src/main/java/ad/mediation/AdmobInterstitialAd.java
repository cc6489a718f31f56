/*
 * Interstitial adapter holding at most one loaded InterstitialAd. A successful load stores the ad
 * and attaches the paid and full-screen callbacks; show plays it, and dismissal or a failed show
 * drops it, so every show needs a fresh load.
 */
package ad.mediation;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * AdMob interstitial loaded with a single InterstitialAd.load; each loaded ad is shown once.
 */
public class AdmobInterstitialAd extends AdAdapterBase {
    private InterstitialAd interstitialAd = null;

    @Override
    public boolean isReady() {
        // Not ready while showing, before any ad is stored, or while a load is marked in progress.
        return !showing && interstitialAd != null && !loading;
    }

    @Override
    protected void loadAd() {
        InterstitialAd.load(activity, adUnitId,
                useAdManagerRequest ? new AdManagerAdRequest.Builder().build() : new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        loading = false;
                        interstitialAd = ad;
                        // The paid and full-screen callbacks are attached before the load listener
                        // is told, so a show started from onLoaded still reports its events.
                        interstitialAd.setOnPaidEventListener(AdmobInterstitialAd.this);
                        interstitialAd.setFullScreenContentCallback(fullScreenCallback);
                        resolveSourceName(ad.getResponseInfo());
                        if (loadListener != null) loadListener.onLoaded(AdmobInterstitialAd.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        loading = false;
                        // A failed load also drops any ad stored earlier, so isReady turns false.
                        interstitialAd = null;
                        if (loadListener != null) {
                            loadListener.onLoadError(AdmobInterstitialAd.this, adError.getCode(), adError.getMessage());
                        }
                    }
                }
        );
    }

    @Override
    public void show(ShowListener sl) {
        // A refused show reports -1 and does not store the listener.
        if (!isReady()) {
            sl.onShowError(this, -1, "Ad not ready");
            return;
        }
        this.showListener = sl;
        // showing is set before the SDK show, so isReady is already false if it is checked during
        // the show.
        showing = true;
        interstitialAd.show(activity);
    }

    /**
     * The same callback object is attached to every loaded ad and reports to whichever listener
     * the latest show stored.
     */
    FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            if (showListener != null) showListener.onClick(AdmobInterstitialAd.this);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Dropping the ad makes isReady false until the next load.
            interstitialAd = null;
            showing = false;
            if (showListener != null) showListener.onDismissed(AdmobInterstitialAd.this, false);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            // A failed show drops the ad too, so the next show needs a new load.
            interstitialAd = null;
            showing = false;
            if (showListener != null) {
                showListener.onShowError(AdmobInterstitialAd.this, adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (showListener != null) showListener.onShown(AdmobInterstitialAd.this);
        }
    };
}
