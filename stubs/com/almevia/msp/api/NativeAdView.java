// Stand-in for the MSP ad SDK (see README): a native ad's view. It inflates the binder's layout
// and fills its texts from the ad; for an ad with an icon URL the icon view gets a plain colour
// placeholder (nothing is fetched). A tap on it reports a click.
package com.almevia.msp.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAdView extends FrameLayout {
    public NativeAdView(NativeAd ad, NativeAdViewBinder binder, Context context) {
        super(context);
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        ((TextView) findViewById(binder.titleTextViewId)).setText(ad.getTitle());
        ((TextView) findViewById(binder.advertiserTextViewId)).setText(ad.getAdvertiser());
        ((TextView) findViewById(binder.bodyTextViewId)).setText(ad.getBody());
        ((TextView) findViewById(binder.callToActionViewId)).setText(ad.getCallToAction());
        if (ad.getIconUrl() != null) {
            ((ImageView) findViewById(binder.iconViewId)).setImageDrawable(new ColorDrawable(Color.LTGRAY));
        }
        OnClickListener click = v -> ad.click();
        setOnClickListener(click);
        findViewById(binder.callToActionViewId).setOnClickListener(click);
        AdLoader.impressionOnAttach(this, ad);
    }
}
