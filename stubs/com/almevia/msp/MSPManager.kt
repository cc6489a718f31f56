// Stand-in for the MSP ad SDK (see README): its state after MSP.init, and loss notices.
package com.almevia.msp

import com.almevia.mes.android.MesTracker
import com.almevia.msp.api.BaseMSPAd
import com.almevia.msp.api.MSPAd
import com.almevia.msp.util.Logger
import com.almevia.msp.util.MesTrackerExt

object MSPManager {
    /** The org and app ids that MSP.init was given; every AdRequest carries them. */
    var org: String = ""
    var app: String = ""

    private var mspUserId: String = ""

    fun getMesMspUserId(): String = mspUserId

    fun setMesMspUserId(id: String) {
        mspUserId = id
    }

    /** Tells MSP that its ad lost to another bid; winEcpm is per thousand. */
    fun notifyLoss(winningBidType: String, winEcpm: Float, winCreativeId: String, ad: MSPAd?) {
        Logger.info("notifyLoss: $winningBidType won at $winEcpm, creative $winCreativeId, ad ${ad?.adInfo}")
        if (ad is BaseMSPAd) {
            with(MesTrackerExt) {
                MesTracker.trackAdBidLost(ad.request, null, ad, winningBidType, winEcpm, winCreativeId)
            }
        }
    }
}
