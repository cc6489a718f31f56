// Stand-in for the MSP ad SDK (see README): one ad request. Its org and app are those that
// MSP.init was given.
package com.almevia.msp.api;

import android.content.Context;

import com.almevia.msp.MSPManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdRequest {
    private final String uuid = UUID.randomUUID().toString();
    private final AdFormat adFormat;
    private final Context context;
    private final String placementId;
    private final Map<String, Object> customParams;
    private final Map<String, Object> testParams;
    private final String org;
    private final String app;

    private AdRequest(Builder builder) {
        adFormat = builder.adFormat;
        context = builder.context;
        placementId = builder.placementId;
        customParams = builder.customParams;
        testParams = builder.testParams;
        org = MSPManager.INSTANCE.getOrg();
        app = MSPManager.INSTANCE.getApp();
    }

    public String getUuid() {
        return uuid;
    }

    public AdFormat getAdFormat() {
        return adFormat;
    }

    public Context getContext() {
        return context;
    }

    public String getPlacementId() {
        return placementId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Map<String, Object> getTestParams() {
        return testParams;
    }

    public String getOrg() {
        return org;
    }

    public String getApp() {
        return app;
    }

    public static class Builder {
        private final AdFormat adFormat;
        private Context context;
        private String placementId = "";
        private final Map<String, Object> customParams = new HashMap<>();
        private final Map<String, Object> testParams = new HashMap<>();

        public Builder(AdFormat adFormat) {
            this.adFormat = adFormat;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPlacement(String placementId) {
            this.placementId = placementId;
            return this;
        }

        // The stand-in ad server's views take their container's size.
        public Builder setAdSize(AdSize adSize) {
            return this;
        }

        public Builder setAdaptiveBannerSize(AdSize adSize) {
            return this;
        }

        public Builder setCustomParams(Map<String, ?> params) {
            customParams.putAll(params);
            return this;
        }

        public Builder setTestParams(Map<String, ?> params) {
            testParams.putAll(params);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
