// Stand-in for the MSP ad SDK (see README): the events of one ad load. The SDK calls the
// two-argument forms; the plain ones have empty default bodies.
package com.almevia.msp.api

interface AdListener {
    fun onAdLoaded(placementId: String) {}

    /** loadInfo holds the "request_id" of the request. */
    fun onAdLoaded(placementId: String, loadInfo: Map<String, Any>)

    fun onError(msg: String) {}

    fun onError(msg: String, loadInfo: Map<String, Any>)

    fun onAdImpression(ad: MSPAd)

    fun onAdClicked(ad: MSPAd)

    fun onAdDismissed(ad: MSPAd)
}
