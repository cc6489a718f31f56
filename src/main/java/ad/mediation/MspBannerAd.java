/*
 * Banner adapter built on the MSP API. loadAd sends a 320 by 50 banner request through an
 * AdLoader; on success the loaded BannerAdView is fetched by placement, its price and network name
 * are read, and the load listener is told. show makes the ad view visible and reset hides it,
 * while impressions and clicks reach the listeners only when they come from the current bannerAd.
 */
package ad.mediation;

import android.view.View;

import androidx.annotation.NonNull;

import com.almevia.msp.api.AdFormat;
import com.almevia.msp.api.AdListener;
import com.almevia.msp.api.AdLoader;
import com.almevia.msp.api.AdRequest;
import com.almevia.msp.api.AdSize;
import com.almevia.msp.api.BannerAdView;
import com.almevia.msp.api.MSPAd;

import java.util.Map;

/**
 * Banner served through MSP, following MspInterstitialAdapter. AdManager shows the banner's own
 * view; reset hides it. Ad events are ignored unless they come from the current bannerAd.
 */
public class MspBannerAd extends AdAdapter {

    private BannerAdView bannerAd = null;
    private boolean shown = false;

    @Override
    public boolean isReady() {
        // A shown banner is not ready again until the next load.
        return !shown && bannerAd != null;
    }

    @Override
    protected boolean isNoFillError(int code, String msg) {
        // No-fill is recognized by the message prefix, not by the code; every error this adapter
        // reports carries code 0.
        return msg != null && msg.startsWith("No winning");
    }

    @Override
    public View getView() {
        // Null before the first successful load.
        return bannerAd == null ? null : bannerAd.getAdView();
    }

    @Override
    protected void reset() {
        shown = false;
        // Before any load there is no view to hide, so reset only clears the flag.
        if (bannerAd != null) {
            bannerAd.getAdView().setVisibility(View.GONE);
        }
    }

    @Override
    public void loadAd() {

        AdRequest request = new AdRequest.Builder(AdFormat.BANNER)
                .setContext(activity)
                .setPlacement(adUnitId)
                .setAdSize(new AdSize(320, 50, false, false))
                .build();

        AdListener listener = new AdListener() {

            @Override
            public void onAdLoaded(@NonNull String placement) {
                loading = false;
                try {
                    // The loaded ad is fetched by placement from a new AdLoader; a wrong type, a
                    // null map or a missing price throws and becomes a load error with code 0.
                    bannerAd = (BannerAdView) new AdLoader().getAd(adUnitId);
                    // shown is cleared only once a new ad is in place, so a fresh load makes the
                    // adapter ready again.
                    shown = false;
                    Map<String, Object> info = bannerAd.getAdInfo();
                    // The SDK price is per thousand impressions, while price is kept per
                    // impression.
                    price = (Double) info.get("price") / 1000;
                    networkName = (String) info.get("networkName");
                    loadListener.onLoaded(MspBannerAd.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    loadListener.onLoadError(MspBannerAd.this, 0, e.getMessage());
                }
            }

            @Override
            public void onAdLoaded(@NonNull String placement, @NonNull Map<String, ?> map) {
                // The variant with an extra map ignores the map and takes the same path.
                onAdLoaded(placement);
            }

            @Override
            public void onError(@NonNull String message) {
                loading = false;
                loadListener.onLoadError(MspBannerAd.this, 0, message);
            }

            @Override
            public void onError(@NonNull String message, Map<String, ?> map) {
                // The variant with an extra map ignores the map and takes the same path.
                onError(message);
            }

            @Override
            public void onAdDismissed(@NonNull MSPAd ad) {
            }

            @Override
            public void onAdImpression(@NonNull MSPAd ad) {
                // Events from an ad other than the current bannerAd, such as one replaced by a
                // later load, are ignored.
                if (ad == bannerAd) {
                    showListener.onShown(MspBannerAd.this);
                    // The setup listener is told on the impression, after the load has already set
                    // price and network name.
                    setupListener.onSetup(MspBannerAd.this);
                }
            }

            @Override
            public void onAdClicked(@NonNull MSPAd ad) {
                if (ad == bannerAd) {
                    showListener.onClick(MspBannerAd.this);
                }
            }
        };

        AdLoader loader = new AdLoader();
        loader.loadAd(adUnitId, listener, request);
    }

    @Override
    public void show(ShowListener listener) {
        // A show that is not ready returns silently, stores no listener and reports no error.
        if (!isReady()) {
            return;
        }
        showListener = listener;
        shown = true;
        bannerAd.getAdView().setVisibility(View.VISIBLE);
    }
}
