// Stand-in for Yandex Mobile Ads' BannerAdEventListener: the events of a banner view.
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * Yandex's listener also has onLeftApplication and onReturnedToApplication; this stub has neither.
 */
public interface BannerAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdClicked();

    void onImpression(ImpressionData impressionData);
}
