/*
 * Base listener that logs each callback and adds test side effects to clicks and errors;
 * subclasses override only what they need, as AdActivity does with onAdLoaded.
 */
package com.almevia.msp.debug

import com.almevia.msp.MSPManager
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.MSPAd
import com.almevia.msp.util.Logger

abstract class AdListenerAdapter : AdListener {
    override fun onAdLoaded(placementId: String, loadInfo: Map<String, Any>) {
        Logger.info("[MainActivity] Ad loaded. placementId: $placementId. loadInfo: $loadInfo")
    }

    override fun onAdImpression(ad: MSPAd) {
        Logger.info("[MainActivity]. Ad is displayed. info: ${ad.adInfo}")
    }

    override fun onAdClicked(ad: MSPAd) {
        Logger.info("[MainActivity]. Ad clicked. info: ${ad.adInfo}")
        // Each click sends a hide event and then a report event, both giving click bait ads as the
        // reason.
        ad.sendHideAdEvent("click bait ads")
        ad.sendReportAdEvent("click bait ads","test description: click bait ads")
    }

    override fun onAdDismissed(ad: MSPAd) {
        Logger.info("[MainActivity]. Ad is dismissed. info: ${ad.adInfo}")
    }

    override fun onError(msg: String, loadInfo: Map<String, Any>) {
        Logger.info("[MainActivity] Ads loading error: $msg. loadInfo: $loadInfo")
        // Reports a loss with fixed test values; winCreativeId comes from loadInfo's request_id,
        // or is empty when that key is missing or not a String.
        MSPManager.notifyLoss(winningBidType =  "testWiningBid",winEcpm = 0.01F,winCreativeId = loadInfo["request_id"]as? String ?: "", null)
    }
}
