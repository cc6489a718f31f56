// Stand-in for Yandex Mobile Ads' ImpressionData: an impression's revenue data as JSON text, with
// "revenueUSD" (per impression, as text), "currency" and "network": {"name"}, as Yandex's
// impression-level revenue data.
package com.yandex.mobile.ads.common;

import org.json.JSONException;
import org.json.JSONObject;

import adserver.AdServer;

public class ImpressionData {
    private final String rawData;

    public ImpressionData(String adUnitId, AdServer.Creative creative) {
        try {
            rawData = new JSONObject()
                    .put("ad_unit_id", adUnitId)
                    .put("currency", "USD")
                    .put("revenue", String.valueOf(creative.price))
                    .put("revenueUSD", String.valueOf(creative.price))
                    .put("network", new JSONObject().put("name", creative.network))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getRawData() {
        return rawData;
    }
}
