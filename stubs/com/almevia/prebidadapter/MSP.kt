// Stand-in for the MSP ad SDK (see README): its entry point, init and loss notices.
package com.almevia.prebidadapter

import adserver.AdServer
import android.content.Context
import com.almevia.mes.android.MesTracker
import com.almevia.mes.android.data.AppSignal
import com.almevia.mes.android.data.DeviceSignal
import com.almevia.mes.android.data.SdkSignal
import com.almevia.msp.MSPManager
import com.almevia.msp.api.InterstitialAd
import com.almevia.msp.api.MSPInitListener
import com.almevia.msp.api.MSPInitStatus
import com.almevia.msp.api.MSPInitializationParameters
import com.almevia.msp.util.Logger
import com.almevia.msp.util.MesTrackerExt

object MSP {
    /** Keeps the org and app ids for every later AdRequest; listener hears of it on the main looper. */
    fun init(context: Context, params: MSPInitializationParameters, listener: MSPInitListener, debug: Boolean) {
        MSPManager.org = params.orgId.toString()
        MSPManager.app = params.appId.toString()
        Logger.info("init: org ${params.orgId}, app ${params.appId}, host ${params.prebidHostUrl}, " +
                "key ${params.prebidAPIKey}, consent '${params.consentString}', " +
                "userConsent ${params.hasUserConsent()}, doNotSell ${params.isDoNotSell}, " +
                "ageRestricted ${params.isAgeRestrictedUser}, test ${params.isInTestMode}")
        with(MesTrackerExt) {
            MesTracker.trackSdkInit(MSPManager.org, MSPManager.app, 0, 0, emptyMap(), MSPManager.getMesMspUserId(),
                context, "", "", SdkSignal(), DeviceSignal(), AppSignal())
        }
        AdServer.post { listener.onComplete(MSPInitStatus.SUCCESS, "") }
    }

    /** Tells MSP that ad lost to another bid; winEcpm is per thousand. */
    fun notifyLoss(winningBidType: String, winEcpm: Float, winCreativeId: String, ad: InterstitialAd?) {
        MSPManager.notifyLoss(winningBidType = winningBidType, winEcpm = winEcpm, winCreativeId = winCreativeId, ad = ad)
    }
}
