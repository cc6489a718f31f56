// Stand-in for AppLovin MAX's MaxAd: the ad that loaded, with its network and revenue per impression.
package com.applovin.mediation;

/**
 * MaxAd is an interface in AppLovin MAX with more getters; here it is a plain class that holds
 * only a network name and a revenue.
 */
public class MaxAd {
    private final String networkName;
    private final double revenue;

    public MaxAd(String networkName, double revenue) {
        this.networkName = networkName;
        this.revenue = revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    /** Revenue of one impression, in USD. */
    public double getRevenue() {
        return revenue;
    }
}
