/*
 * Yandex banner adapter holding one BannerAdView per configure call. loadAd clears both flags and
 * requests an ad; onAdLoaded marks it loaded, show makes the view visible and marks it shown, and
 * reset hides it. The impression reports the show and then the revenue through applyImpression.
 */
package ad.mediation;

import android.app.Activity;
import android.view.View;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import network.AdNetworkContext;

import org.json.JSONObject;

/**
 * Yandex banner. Its view is created once configured and starts hidden; show makes it visible and
 * reset hides it again. The impression reports the show and the revenue.
 */
public class YandexBannerAd extends YandexAdapterBase implements BannerAdEventListener {
    private BannerAdView adView;
    private boolean adLoaded = false;
    private boolean shown = false;

    @Override
    public void configure(AdNetworkContext mediationContext,
                          JSONObject config, SetupListener callback, Activity activity) {
        super.configure(mediationContext, config, callback, activity);
        // A new view is built on each configure, sized 320 by 50, and reset hides it until show.
        adView = new BannerAdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(BannerAdSize.fixedSize(activity, 320, 50));
        adView.setBannerAdEventListener(this);
        reset();
    }

    @Override
    public void reset() {
        shown = false;
        adView.setVisibility(View.GONE);
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public boolean isReady() {
        // Ready only between a successful load and the next show; a failed load leaves adLoaded
        // false.
        return adLoaded && !shown;
    }

    @Override
    protected void loadAd() {
        // Both flags are cleared before the request, so the adapter is not ready until onAdLoaded.
        adLoaded = false;
        shown = false;
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void show(ShowListener sl) {
        // Does not check isReady, like the MAX banner. Setting shown makes isReady false until the
        // next load or reset.
        shown = true;
        showListener = sl;
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdLoaded() {
        loading = false;
        adLoaded = true;
        // Yandex names no network before the impression.
        networkName = "yandex";
        if (loadListener != null) loadListener.onLoaded(this);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        loading = false;
        // The load listener gets Yandex's error code, which isNoFillError compares with NO_FILL.
        if (loadListener != null) loadListener.onLoadError(this, error.getCode(), error.getDescription());
    }

    @Override
    public void onImpression(ImpressionData impressionData) {
        // The show is reported before the revenue is applied, so the show listener still sees the
        // load's network name and the earlier price.
        if (showListener != null) showListener.onShown(this);
        applyImpression(impressionData);
    }
}
