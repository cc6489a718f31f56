// Stand-in for the MSP ad SDK (see README): a loaded ad.
package com.almevia.msp.api;

import java.util.Map;

public interface MSPAd {
    /**
     * "price" (USD per thousand, a Double), "networkName", "request_id", "ad_loaded_at" (a Long),
     * "client_bidder" and "adnetwork_placement_id".
     */
    Map<String, Object> getAdInfo();

    void sendHideAdEvent(String reason);

    void sendReportAdEvent(String reason, String description);
}
