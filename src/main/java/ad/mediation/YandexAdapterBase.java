/*
 * Shared part of the Yandex adapters: it forwards shown and click to the show listener and reads
 * each impression's raw data into price, currency and network name before the setup listener is
 * told.
 */
package ad.mediation;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import org.json.JSONObject;

/**
 * Base for Yandex Mobile Ads adapters: knows Yandex's no-fill, reports shown and click, and turns
 * an impression's revenue data into the adapter's price.
 */
public abstract class YandexAdapterBase extends AdAdapter {

    @Override
    protected boolean isNoFillError(int code, String message) {
        return code == AdRequestError.Code.NO_FILL;
    }

    public void onAdShown() {
        if (showListener != null) showListener.onShown(this);
    }

    public void onAdClicked() {
        if (showListener != null) showListener.onClick(this);
    }

    public void onAdImpression(ImpressionData impressionData) {
        // The plain impression callback only applies the revenue; it does not report a show.
        applyImpression(impressionData);
    }

    protected void applyImpression(ImpressionData impressionData) {
        try {
            // revenueUSD is the revenue of this one impression, in USD.
            JSONObject data = new JSONObject(impressionData.getRawData());
            // The raw data is JSON with revenueUSD as a string and the network name under
            // network.name.
            price = Double.parseDouble(data.getString("revenueUSD"));
            currency = "USD";
            networkName = data.getJSONObject("network").getString("name");
        } catch (Exception e) {
            // When parsing fails, any field set before the failure keeps its new value and the
            // rest keep the old ones.
            e.printStackTrace();
        }
        // The setup listener is told even when parsing failed, so it may read the previous price.
        if (setupListener != null) setupListener.onSetup(this);
    }
}
