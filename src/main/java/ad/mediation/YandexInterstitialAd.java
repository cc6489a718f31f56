/*
 * Wraps the Yandex interstitial SDK in the mediation adapter flow: loadAd asks a loader for an ad,
 * onAdLoaded or onAdFailedToLoad clear the loading flag and notify loadListener, and show passes
 * the stored ad to the SDK with this object as its event listener. The loading, showing, activity,
 * adUnitId and listener fields come from YandexAdapterBase, and isReady reads them to decide
 * whether show may go ahead. A show ends in onAdDismissed or onAdFailedToShow, and both drop the
 * ad, so another load has to finish before the next show.
 */
package ad.mediation;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

/**
 * Yandex interstitial. The loader is created on the first load and reused; each loaded ad is
 * shown once.
 */
public class YandexInterstitialAd extends YandexAdapterBase
        implements InterstitialAdLoadListener, InterstitialAdEventListener {
    private InterstitialAdLoader loader;
    private InterstitialAd interstitialAd = null;

    @Override
    public boolean isReady() {
        // All three conditions must hold: an ad is held, no show is running and no load is in
        // flight, so an ad already held still counts as not ready while a new load is pending.
        return !showing && interstitialAd != null && !loading;
    }

    @Override
    protected void loadAd() {
        if (loader == null) {
            loader = new InterstitialAdLoader(activity);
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
        // The event listener is attached at show time, not at load, so the dismissal and
        // show-failure callbacks below fire for a show this adapter started.
        interstitialAd.setAdEventListener(this);
        interstitialAd.show(activity);
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        loading = false;
        interstitialAd = ad;
        // Yandex names no network before the impression.
        networkName = "yandex";
        if (loadListener != null) loadListener.onLoaded(this);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        loading = false;
        // Clearing the old ad means a failed reload leaves isReady false rather than serving the
        // earlier ad.
        interstitialAd = null;
        if (loadListener != null) loadListener.onLoadError(this, error.getCode(), error.getDescription());
    }

    @Override
    public void onAdFailedToShow(AdError error) {
        // A failed ad is dropped just as a dismissed one is, so showing again needs a fresh load.
        interstitialAd = null;
        showing = false;
        // Yandex's show error carries no code.
        if (showListener != null) showListener.onShowError(this, 0, error.getDescription());
    }

    @Override
    public void onAdDismissed() {
        // Dropping the ad makes isReady false until the next load.
        interstitialAd = null;
        showing = false;
        if (showListener != null) showListener.onDismissed(this, false);
    }
}
