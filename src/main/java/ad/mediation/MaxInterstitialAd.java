package ad.mediation;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;

/**
 * MAX interstitial. The SDK ad is created on the first load and reused; MAX knows the revenue at
 * load, so the price is set then and again by each revenue event.
 */
public class MaxInterstitialAd extends AdAdapter implements MaxAdListener, MaxAdRevenueListener {
    private com.applovin.mediation.ads.MaxInterstitialAd interstitialAd;

    @Override
    public boolean isReady() {
        return !showing && interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    protected void loadAd() {
        if (interstitialAd == null) {
            interstitialAd = new com.applovin.mediation.ads.MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(this);
            interstitialAd.setRevenueListener(this);
        }
        interstitialAd.loadAd();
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
        interstitialAd.showAd();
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
        if (showListener != null) showListener.onDismissed(this, false);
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
