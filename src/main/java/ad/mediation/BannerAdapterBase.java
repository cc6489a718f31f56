package ad.mediation;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;

import network.AdNetworkContext;

import org.json.JSONObject;

/**
 * Base for MAX banners. It reads adRefreshSeconds, creates the ad view once configured, and turns
 * the view's load, click and revenue events into the adapter's listeners and price.
 */
public abstract class BannerAdapterBase extends AdAdapter
        implements MaxAdViewAdListener, MaxAdRevenueListener {
    // MAX's own refresh interval for the view; 0 keeps MAX's default.
    protected int adRefreshSeconds = 0;

    protected abstract void createAdView();

    @Override
    public void configure(AdNetworkContext mediationContext,
                          JSONObject config, SetupListener callback, Activity activity) {
        super.configure(mediationContext, config, callback, activity);
        adRefreshSeconds = config.optInt("adRefreshSeconds", 0);
        createAdView();
    }

    @Override
    protected boolean isNoFillError(int code, String message) {
        return code == MaxErrorCode.NO_FILL;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        loading = false;
        // MAX knows the revenue at load, so the banner can be ranked by price before it shows.
        price = ad.getRevenue();
        networkName = ad.getNetworkName();
        if (loadListener != null) loadListener.onLoaded(this);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        loading = false;
        if (loadListener != null) loadListener.onLoadError(this, error.getCode(), error.getMessage());
    }

    // MAX does not report display or hide for ad views.
    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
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
