/*
 * MAX interstitial adapter whose SDK ad is built once by the first loadAd and reloaded in place
 * afterwards.
 */
package ad.mediation;

import com.applovin.mediation.MaxAdListener;

/**
 * MAX interstitial. The SDK ad is created on the first load and reused.
 */
public class MaxInterstitialAd extends MaxAdapterBase implements MaxAdListener {
    private com.applovin.mediation.ads.MaxInterstitialAd interstitialAd;

    @Override
    public boolean isReady() {
        // Not ready while showing, before the first load, or until MAX reports the ad ready.
        return !showing && interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    protected void loadAd() {
        if (interstitialAd == null) {
            // The adapter registers itself for both ad and revenue events, which MaxAdapterBase
            // handles.
            interstitialAd = new com.applovin.mediation.ads.MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(this);
            interstitialAd.setRevenueListener(this);
        }
        interstitialAd.loadAd();
    }

    @Override
    public void show(ShowListener sl) {
        // A refused show reports -1 and does not store the listener.
        if (!isReady()) {
            sl.onShowError(this, -1, "Ad not ready");
            return;
        }
        showListener = sl;
        // showing is set before showAd, so isReady is already false during the show.
        showing = true;
        interstitialAd.showAd();
    }
}
