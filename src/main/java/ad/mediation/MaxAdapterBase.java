/*
 * Turns MAX load, display, hide, click and revenue events into calls on the adapter's load, show
 * and setup listeners. Subclasses register themselves as the MAX ad's listener and revenue
 * listener, so these methods receive the events. Load and revenue both set price and network name,
 * and the last of them wins.
 */
package ad.mediation;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;

/**
 * What the MAX adapters share: MAX's no-fill, and its load, show and revenue events turned into
 * the adapter's listeners and price. MAX knows the revenue at load, so the price is set then and
 * again by each revenue event.
 */
public abstract class MaxAdapterBase extends AdAdapter implements MaxAdRevenueListener {
    // Set by a rewarded ad's reward; dismissal reports it.
    protected boolean rewardEarned = false;

    @Override
    protected boolean isNoFillError(int code, String message) {
        return code == MaxErrorCode.NO_FILL;
    }

    public void onAdLoaded(MaxAd ad) {
        loading = false;
        // The price at load is MAX's revenue for the loaded ad; the currency stays unchanged until
        // a revenue event sets it to USD.
        price = ad.getRevenue();
        networkName = ad.getNetworkName();
        if (loadListener != null) loadListener.onLoaded(this);
    }

    public void onAdLoadFailed(String adUnitId, MaxError error) {
        loading = false;
        // The load listener gets MAX's own error code, which isNoFillError compares with NO_FILL.
        if (loadListener != null) loadListener.onLoadError(this, error.getCode(), error.getMessage());
    }

    public void onAdDisplayed(MaxAd ad) {
        if (showListener != null) showListener.onShown(this);
    }

    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // MAX drops the ad that failed to show, so the adapter is not ready until the next load.
        showing = false;
        if (showListener != null) showListener.onShowError(this, error.getCode(), error.getMessage());
    }

    public void onAdHidden(MaxAd ad) {
        // showing is cleared before the listener runs, so a show started from onDismissed is not
        // refused as busy.
        showing = false;
        if (showListener != null) showListener.onDismissed(this, rewardEarned);
    }

    public void onAdClicked(MaxAd ad) {
        if (showListener != null) showListener.onClick(this);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // MAX revenue is already USD per impression.
        price = ad.getRevenue();
        currency = "USD";
        networkName = ad.getNetworkName();
        // The setup listener runs after price, currency and network name are set.
        if (setupListener != null) setupListener.onSetup(this);
    }
}
