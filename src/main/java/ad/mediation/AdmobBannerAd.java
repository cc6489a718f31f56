/*
 * Banner adapter that keeps one AdView per configure call. loadAd clears both flags and requests a
 * new ad; onAdLoaded marks the view loaded, show makes it visible and marks it shown, and reset
 * hides it. The impression event, not show, reports onShown to the listener.
 */
package ad.mediation;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import network.AdNetworkContext;

import org.json.JSONObject;

/**
 * AdMob banner. Its AdView is created once configured and starts hidden; show makes it visible and
 * reset hides it again. The impression reports the show.
 */
public class AdmobBannerAd extends AdAdapterBase {
    private AdView adView;
    private boolean adLoaded = false;
    private boolean shown = false;

    @Override
    public void configure(AdNetworkContext mediationContext,
                          JSONObject config, SetupListener callback, Activity activity) {
        super.configure(mediationContext, config, callback, activity);
        // A new AdView is built on every configure, and reset hides it at once so it stays off
        // screen until show.
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(adListener);
        adView.setOnPaidEventListener(this);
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
        adLoaded = false;
        shown = false;
        // useAdManagerRequest chooses an AdManagerAdRequest over a plain AdRequest; both are built
        // with no extra settings.
        adView.loadAd(useAdManagerRequest ? new AdManagerAdRequest.Builder().build() : new AdRequest.Builder().build());
    }

    @Override
    public void show(ShowListener sl) {
        // Does not check isReady, like the MAX banner. Setting shown makes isReady false until the
        // next load or reset.
        shown = true;
        showListener = sl;
        adView.setVisibility(View.VISIBLE);
    }

    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            loading = false;
            adLoaded = true;
            // The source name is read from the view's response before the listener is told, so
            // onLoaded sees the network name.
            resolveSourceName(adView.getResponseInfo());
            if (loadListener != null) loadListener.onLoaded(AdmobBannerAd.this);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            loading = false;
            if (loadListener != null) {
                loadListener.onLoadError(AdmobBannerAd.this, adError.getCode(), adError.getMessage());
            }
        }

        @Override
        public void onAdImpression() {
            // The listener set by the latest show gets the impression; before any show there is
            // none and the event is dropped.
            if (showListener != null) showListener.onShown(AdmobBannerAd.this);
        }

        @Override
        public void onAdClicked() {
            if (showListener != null) showListener.onClick(AdmobBannerAd.this);
        }
    };
}
