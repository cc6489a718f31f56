/*
 * Shared part of the MAX banners: configure reads the refresh setting and then asks the subclass
 * to build its ad view.
 */
package ad.mediation;

import android.app.Activity;

import com.applovin.mediation.MaxAdViewAdListener;

import network.AdNetworkContext;

import org.json.JSONObject;

/**
 * Base for MAX banners. It reads adRefreshSeconds and creates the ad view once configured; the
 * view's load, click and revenue events go through MaxAdapterBase.
 */
public abstract class BannerAdapterBase extends MaxAdapterBase implements MaxAdViewAdListener {
    // MAX's own refresh interval for the view; 0 keeps MAX's default.
    protected int adRefreshSeconds = 0;

    /**
     * Called from configure after adRefreshSeconds has been read, so the implementation can use
     * it.
     */
    protected abstract void createAdView();

    @Override
    public void configure(AdNetworkContext mediationContext,
                          JSONObject config, SetupListener callback, Activity activity) {
        super.configure(mediationContext, config, callback, activity);
        adRefreshSeconds = config.optInt("adRefreshSeconds", 0);
        createAdView();
    }
}
