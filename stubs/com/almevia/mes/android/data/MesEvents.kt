// Stand-in for the MES tracker (see README): the events that MesTrackerExt builds, and their parts.
package com.almevia.mes.android.data

import bidding.Bid
import com.almevia.mes.protos.ErrorCode
import openrtb.RequestBuilder

class SdkSignal

class DeviceSignal

class AppSignal

enum class UserSignalType {
    AD_PREFERENCE_CHANGED,
    CONSENT_CHANGED
}

enum class MesAdType {
    AD_TYPE_UNSPECIFIED,
    AD_TYPE_DISPLAY,
    AD_TYPE_NATIVE
}

data class MesAdRequestExt(
    val placementId: String,
    val position: Int,
    val adnetworkPlacementId: String,
    val adSlotId: String,
    val userId: String,
    val bids: List<String>,
)

data class MesAdRequest(
    val createdAt: Long,
    val ortbRequest: RequestBuilder,
    val ext: MesAdRequestExt,
    val org: String,
    val app: String,
    val withAuction: Boolean,
    val withTest: Boolean,
)

data class MesAdResponse(
    val adLoadedAt: Long,
    val creativeType: MesAdType,
    val bid: Bid,
    val title: String?,
    val body: String?,
    val advertiser: String?,
    val adScreenshot: ByteArray? = null,
    val fullScreenshot: ByteArray? = null,
)

data class MesAdRequestEvent(val request: MesAdRequest, val sdkVersion: String)

data class MesAdResponseEvent(
    val request: MesAdRequest,
    val response: MesAdResponse?,
    val latency: Int,
    val errorCode: ErrorCode,
    val errorMessage: String?,
    val sdkVersion: String,
)

data class MesLoadAdEvent(
    val request: MesAdRequest,
    val response: MesAdResponse?,
    val org: String,
    val app: String,
    val latency: Int,
    val errorCode: ErrorCode,
    val errorMessage: String?,
    val fillFromCache: Boolean,
    val sdkVersion: String,
)

data class MesGetAdEvent(
    val request: MesAdRequest,
    val response: MesAdResponse,
    val errorCode: ErrorCode,
    val errorMessage: String?,
    val sdkVersion: String,
)

data class MesAdImpressionEvent(val request: MesAdRequest, val response: MesAdResponse, val sdkVersion: String)

data class MesAdClickEvent(val request: MesAdRequest, val response: MesAdResponse, val sdkVersion: String)

data class MesAdHideEvent(
    val request: MesAdRequest,
    val response: MesAdResponse,
    val why: String,
    val sdkVersion: String,
)

data class MesAdReportEvent(
    val request: MesAdRequest,
    val response: MesAdResponse,
    val why: String,
    val details: String?,
    val sdkVersion: String,
)

data class MesAdBidLostEvent(
    val request: MesAdRequest,
    val response: MesAdResponse?,
    val winningBidder: String,
    val winningBidPrice: Float,
    val sdkVersion: String,
)

data class MesSdkInitEvent(
    val org: String,
    val app: String,
    val latency: Int,
    val totalCompleteTime: Int,
    val completeTimeByAdNetwork: Map<String, Int>,
    val sdkVersion: String,
    val mspId: String,
    val adId: String,
    val batteryLevel: Int,
    val batteryCharging: Boolean,
    val fontScale: Float,
    val timeZone: String,
    val deviceFreeMemory: Long,
    val lowPowerMode: Boolean,
    val lowDataMode: Boolean,
    val ppidHash: String,
    val sdkSignal: SdkSignal,
    val deviceSignal: DeviceSignal,
    val appSignal: AppSignal,
)

data class MesUserSignalEvent(
    val type: UserSignalType,
    val sdkSignal: SdkSignal,
    val deviceSignal: DeviceSignal,
    val appSignal: AppSignal,
)
