// Stand-in for the MSP ad SDK (see README): which layout a native ad view inflates and which of
// its view ids shows each field of the ad.
package com.almevia.msp.api;

public class NativeAdViewBinder {
    public final int layoutResourceId;
    public final int titleTextViewId;
    public final int advertiserTextViewId;
    public final int bodyTextViewId;
    public final int callToActionViewId;
    public final int mediaViewId;
    public final int optionsViewId;
    public final int iconViewId;

    private NativeAdViewBinder(Builder builder) {
        layoutResourceId = builder.layoutResourceId;
        titleTextViewId = builder.titleTextViewId;
        advertiserTextViewId = builder.advertiserTextViewId;
        bodyTextViewId = builder.bodyTextViewId;
        callToActionViewId = builder.callToActionViewId;
        mediaViewId = builder.mediaViewId;
        optionsViewId = builder.optionsViewId;
        iconViewId = builder.iconViewId;
    }

    public static class Builder {
        private int layoutResourceId;
        private int titleTextViewId;
        private int advertiserTextViewId;
        private int bodyTextViewId;
        private int callToActionViewId;
        private int mediaViewId;
        private int optionsViewId;
        private int iconViewId;

        public Builder layoutResourceId(int id) {
            layoutResourceId = id;
            return this;
        }

        public Builder titleTextViewId(int id) {
            titleTextViewId = id;
            return this;
        }

        public Builder advertiserTextViewId(int id) {
            advertiserTextViewId = id;
            return this;
        }

        public Builder bodyTextViewId(int id) {
            bodyTextViewId = id;
            return this;
        }

        public Builder callToActionViewId(int id) {
            callToActionViewId = id;
            return this;
        }

        public Builder mediaViewId(int id) {
            mediaViewId = id;
            return this;
        }

        public Builder optionsViewId(int id) {
            optionsViewId = id;
            return this;
        }

        public Builder iconViewId(int id) {
            iconViewId = id;
            return this;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(this);
        }
    }
}
