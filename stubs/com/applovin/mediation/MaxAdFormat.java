// Stand-in for AppLovin MAX's MaxAdFormat: the banner format and its standard size.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat(new AppLovinSdkUtils.Size(320, 50));

    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(AppLovinSdkUtils.Size size) {
        this.size = size;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }
}
