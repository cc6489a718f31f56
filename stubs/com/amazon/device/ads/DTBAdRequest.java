// Stand-in for Amazon APS's DTBAdRequest: a bid for slots, answered from the stand-in ad server.
// The slots registered there bid; with none, the request fails with a no-fill.
package com.amazon.device.ads;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.List;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    /**
     * The network info is dropped here; in Amazon APS it tells the bid request which mediation it
     * is for.
     */
    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        AdServer.post(() -> {
            List<DTBAdSize> bids = new ArrayList<>();
            for (DTBAdSize size : sizes) {
                if (AdServer.fill(size.getSlotUUID()) != null) bids.add(size);
            }
            if (bids.isEmpty()) {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "no bid for the slots"));
            } else {
                callback.onSuccess(new DTBAdResponse(bids));
            }
        });
    }
}
