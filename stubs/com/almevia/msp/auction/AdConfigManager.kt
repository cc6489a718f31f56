// Stand-in for the MSP ad SDK (see README): its remote switches for MES events.
package com.almevia.msp.auction

object AdConfigManager {
    var shouldLogMESEvent: Boolean = true
    var shouldLogAdBidLostEvent: Boolean = true
}
