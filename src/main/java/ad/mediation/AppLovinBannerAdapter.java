/*
 * Shows a MAX banner whose load can be preceded by one Amazon bid request. The bid's response or
 * error is attached to the view as a local extra parameter before the MAX load. createAdView
 * builds and configures the view, then hides it through reset, and show makes it visible. adLoaded
 * and shown together decide readiness, so a banner is ready only between a successful load and the
 * next show.
 */
package ad.mediation;

import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

public class AppLovinBannerAdapter extends BannerAdapterBase
        implements MaxAdViewAdListener {

    private MaxAdView adView;
    private boolean amazonBidRequested = false;
    private boolean adLoaded = false;
    private boolean shown = false;

    @Override
    protected void createAdView() {
        adView = new MaxAdView(adUnitId, activity);
        adView.setListener(this);
        adView.setRevenueListener(this);
        if (adRefreshSeconds > 0) {
            adView.setExtraParameter("ad_refresh_seconds", String.valueOf(adRefreshSeconds));
        }
        if (disableAutoRetry) {
            adView.setExtraParameter("disable_auto_retries", "true");
            adView.setExtraParameter("disable_precache", "true");
        }
        adView.setExtraParameter("adaptive_banner", "true");
        // reset uses adView, so it can only run after the view is created here.
        reset();
    }

    @Override
    public void reset() {
        shown = false;
        adView.setVisibility(View.GONE);
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.stopAutoRefresh();
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Clearing the flag lets the next loadAd request a fresh Amazon bid instead of going
        // straight to MAX.
        amazonBidRequested = false;
        super.onAdLoadFailed(adUnitId, error);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        adLoaded = true;
        super.onAdLoaded(ad);
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }

    @Override
    public boolean isReady() {
        return adLoaded && !shown;
    }

    // With an Amazon slot, an Amazon bid is fetched first and the banner is loaded afterwards.
    @Override
    protected void loadAd() {
        adLoaded = false;
        // The first call sets the flag and returns after sending the bid request; its callback
        // calls loadAd again, which then takes the else branch. After a successful load the flag
        // stays set, so later loads go straight to MAX.
        if (amazonSlotId != null && !amazonBidRequested) {
            amazonBidRequested = true;
            loadAmazonBid();
        } else {
            shown = false;
            adView.loadAd();
        }
    }

    @Override
    public void show(ShowListener sl) {
        shown = true;
        showListener = sl;
        adView.setVisibility(View.VISIBLE);
        // Auto refresh starts here only when the config gave no refreshSeconds.
        if (getRefreshSeconds() == 0) {
            adView.startAutoRefresh();
        }
    }

    private void loadAmazonBid() {
        DTBAdSize[] sizes = new DTBAdSize[1];
        AppLovinSdkUtils.Size size = MaxAdFormat.BANNER.getSize();
        sizes[0] = new DTBAdSize(size.getWidth(), size.getHeight(), amazonSlotId);
        DTBAdRequest request = new DTBAdRequest(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        request.setSizes(sizes);
        request.loadAd(new DTBAdCallback() {
            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // Success and failure both continue to the MAX load; only the attached parameter
                // differs.
                adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                loadAd();
            }

            @Override
            public void onFailure(AdError adError) {
                adView.setLocalExtraParameter("amazon_ad_error", adError);
                loadAd();
            }
        });
    }
}
