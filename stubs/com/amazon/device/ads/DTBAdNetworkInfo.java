// Stand-in for Amazon APS's DTBAdNetworkInfo: names the mediation of a bid request.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }
}
