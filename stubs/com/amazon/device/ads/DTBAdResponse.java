// Stand-in for Amazon APS's DTBAdResponse: the slots that won a bid.
package com.amazon.device.ads;

import java.util.List;

public class DTBAdResponse {
    private final List<DTBAdSize> ads;

    DTBAdResponse(List<DTBAdSize> ads) {
        this.ads = ads;
    }

    public List<DTBAdSize> getDTBAds() {
        return ads;
    }
}
