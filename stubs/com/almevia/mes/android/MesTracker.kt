// Stand-in for the MES tracker (see README): the one shared tracker that MesTrackerExt sends its
// events to. It keeps each event, in the order sent, and logs it.
package com.almevia.mes.android

import android.util.Log
import com.almevia.mes.android.data.MesAdBidLostEvent
import com.almevia.mes.android.data.MesAdClickEvent
import com.almevia.mes.android.data.MesAdHideEvent
import com.almevia.mes.android.data.MesAdImpressionEvent
import com.almevia.mes.android.data.MesAdReportEvent
import com.almevia.mes.android.data.MesAdRequestEvent
import com.almevia.mes.android.data.MesAdResponseEvent
import com.almevia.mes.android.data.MesGetAdEvent
import com.almevia.mes.android.data.MesLoadAdEvent
import com.almevia.mes.android.data.MesSdkInitEvent
import com.almevia.mes.android.data.MesUserSignalEvent

object MesTracker {
    /** The events sent so far. */
    val events: MutableList<Any> = mutableListOf()

    private fun track(event: Any) {
        events.add(event)
        Log.i("MES", event.toString())
    }

    fun trackAdBidLost(event: MesAdBidLostEvent) = track(event)
    fun trackAdClick(event: MesAdClickEvent) = track(event)
    fun trackAdHide(event: MesAdHideEvent) = track(event)
    fun trackAdImpression(event: MesAdImpressionEvent) = track(event)
    fun trackAdReport(event: MesAdReportEvent) = track(event)
    fun trackAdRequest(event: MesAdRequestEvent) = track(event)
    fun trackAdResponse(event: MesAdResponseEvent) = track(event)
    fun trackGetAd(event: MesGetAdEvent) = track(event)
    fun trackLoadAd(event: MesLoadAdEvent) = track(event)
    fun trackSdkInit(event: MesSdkInitEvent) = track(event)
    fun trackUserSignal(event: MesUserSignalEvent) = track(event)
}
