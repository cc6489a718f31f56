/*
 * Shared part of the Google Mobile Ads adapters in this package. configure runs the AdAdapter
 * setup first and then reads three optional settings that subclasses use when they build requests.
 * Load responses pass through resolveSourceName to set the network name, and each paid event sets
 * price and currency before the setup listener is told.
 */
package ad.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import network.AdNetworkContext;

import org.json.JSONObject;

/**
 * Base for Google Mobile Ads adapters. It reads the request and preloader settings, knows Google's
 * no-fill, and turns each paid event into the adapter's price.
 */
public abstract class AdAdapterBase extends AdAdapter implements OnPaidEventListener {
    /**
     * These defaults match the fallbacks configure passes to optBoolean and optInt, so a config
     * without the keys keeps them.
     */
    protected boolean usePreloader = false;
    protected int bufferSize = 2;
    protected boolean useAdManagerRequest = false;

    @Override
    public void configure(AdNetworkContext mediationContext,
                          JSONObject config, SetupListener callback, Activity activity) {
        super.configure(mediationContext, config, callback, activity);
        usePreloader = config.optBoolean("usePreloader", false);
        bufferSize = config.optInt("bufferSize", 2);
        useAdManagerRequest = config.optBoolean("useAdManagerRequest", false);
    }

    @Override
    protected boolean isNoFillError(int code, String message) {
        return code == AdRequest.ERROR_CODE_NO_FILL;
    }

    // Falls back to "admob" when the response names no ad source.
    protected void resolveSourceName(ResponseInfo info) {
        // The loaded adapter's ad source name is used when the response has one; a null response
        // or one with no loaded adapter gives "admob".
        networkName = info != null && info.getLoadedAdapterResponseInfo() != null ?
                info.getLoadedAdapterResponseInfo().getAdSourceName() : "admob";
    }

    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
        // Google reports micros per impression, so 2500 micros is a price of 0.0025.
        price = adValue.getValueMicros() / 1_000_000.0;
        currency = adValue.getCurrencyCode();
        // The listener is called after price and currency are set, so it always reads the values
        // of this paid event.
        if (setupListener != null) setupListener.onSetup(this);
    }
}
