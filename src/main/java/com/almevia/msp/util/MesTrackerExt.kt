/*
 * Turns ad lifecycle moments (request, response, load, get, impression, click, hide, report, lost
 * bid, SDK init, user signal) into MES event objects and passes each to the MesTracker overload of
 * the same name that takes that event. Most ad events follow one path: take the bid and analytics
 * from the optional BidResponse, derive buckets and an inferred country, then build the request
 * half with getMesAdRequest and the response half with getMesAdResponse. When no winning bid
 * exists, getMockedBid builds the response's bid from the ad's own info, so a built response
 * always carries a Bid. Some functions first read AdConfigManager flags and return without
 * tracking when those flags are off; the others always send.
 */
package com.almevia.msp.util

import bidding.Bid
import bidding.BidResponse
import android.content.Context
import androidx.annotation.RequiresPermission
import com.almevia.mes.android.MesTracker
import com.almevia.mes.android.data.AppSignal
import com.almevia.mes.android.data.DeviceSignal
import com.almevia.mes.android.data.MesAdBidLostEvent
import com.almevia.mes.android.data.MesAdClickEvent
import com.almevia.mes.android.data.MesAdHideEvent
import com.almevia.mes.android.data.MesAdImpressionEvent
import com.almevia.mes.android.data.MesAdReportEvent
import com.almevia.mes.android.data.MesAdRequest
import com.almevia.mes.android.data.MesAdRequestEvent
import com.almevia.mes.android.data.MesAdRequestExt
import com.almevia.mes.android.data.MesAdResponse
import com.almevia.mes.android.data.MesAdResponseEvent
import com.almevia.mes.android.data.MesAdType
import com.almevia.mes.android.data.MesGetAdEvent
import com.almevia.mes.android.data.MesLoadAdEvent
import com.almevia.mes.android.data.MesSdkInitEvent
import com.almevia.mes.android.data.MesUserSignalEvent
import com.almevia.mes.android.data.SdkSignal
import com.almevia.mes.android.data.UserSignalType
import com.almevia.mes.protos.ErrorCode
import com.almevia.msp.MSPManager
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAd
import com.almevia.msp.auction.AdConfigManager
import openrtb.RequestBuilder
import org.json.JSONObject

/**
 * Stateless holder of MesTracker extension functions; it keeps no fields, so every call depends
 * only on its arguments and the AdConfigManager and MSPManager values it reads.
 */
object MesTrackerExt {
    /**
     * Builds the request half shared by all ad events; callers without a response pass an empty
     * analytics path, so inferredCountry stays null and the device country is left unset.
     */
    private fun getMesAdRequest(
        adRequest: MESAdRequest,
        winnerBid: Bid?,
        ad: MSPAd?,
        buckets: List<String>,
        inferredCountry: String? = null,
        bidRequestId: String? = null,
    ): MesAdRequest {
        val builder = RequestBuilder()
        // Request id precedence is the winning bid's id, then the given bidRequestId, then the
        // request's own uuid; with no bid and no response, as in trackLoadAd, the uuid is used.
        builder.requestId = winnerBid?.id() ?: bidRequestId ?: adRequest.uuid

        // Country is written only when the analytics produced one, so a missing value leaves the
        // builder's device country as it was.
        if (inferredCountry != null) {
            builder.ortbRequest().device().country = inferredCountry
        }
        // Position goes through toString then toIntOrNull: "3" or Int 3 give 3, while "abc", a
        // missing key or Double 3.0 (which becomes "3.0") all give 0; adSlotId and userId need a
        // real String, or they fall back to "" and the MSPManager user id.
        val ext = MesAdRequestExt(
            placementId = adRequest.getPlacementId(),
            position = adRequest.customParams["position"]?.toString()?.toIntOrNull() ?: 0,
            adnetworkPlacementId = ad?.getAdInfo()?.get("adnetwork_placement_id")?.toString() ?: adRequest.getPlacementId(),
            adSlotId = adRequest.customParams["ad_slot_id"] as? String ?: "",
            userId = adRequest.customParams["user_id"] as? String ?: MSPManager.getMesMspUserId(),
            bids = buckets
        )
        // withAuction is true only when a winning bid was passed, and withTest is true whenever
        // any test parameter is set.
        return MesAdRequest(
            0L,
            ortbRequest = builder,
            ext = ext,
            org = adRequest.getOrg(),
            app = adRequest.getApp(),
            withAuction = winnerBid != null,
            withTest = adRequest.testParams.isNotEmpty()
        )
    }

    private fun getMesAdResponse(ad: MSPAd, winnerBid: Bid?): MesAdResponse {
        // Only a Long value is accepted; an Int or a missing "ad_loaded_at" both yield 0L.
        val adLoadedAt = ad.getAdInfo()["ad_loaded_at"] as? Long ?: 0L
        // Banner views map to display and native ads to native; any other MSPAd subtype is
        // reported as unspecified.
        val type: MesAdType = when (ad) {
            is BannerAdView -> {
                MesAdType.AD_TYPE_DISPLAY
            }

            is NativeAd -> {
                MesAdType.AD_TYPE_NATIVE
            }

            else -> {
                MesAdType.AD_TYPE_UNSPECIFIED
            }
        }
        // Title, body and advertiser are filled only for NativeAd, and stay null for every other
        // ad type.
        return MesAdResponse(
            adLoadedAt = adLoadedAt,
            creativeType = type,
            bid = winnerBid ?: getMockedBid(ad),
            title = (ad as? NativeAd)?.getTitle(),
            body = (ad as? NativeAd)?.getBody(),
            advertiser = (ad as? NativeAd)?.getAdvertiser(),
        )
    }

    // Placeholder bid built from the ad's own price and bidder when no winning bid is available.
    private fun getMockedBid(ad: MSPAd): Bid {
        // The template gives every required field an empty value so the Bid can be parsed; price
        // and bidder are then filled in from the ad's info before parsing.
        return Bid.fromJSONObject(
            JSONObject(
                """
{
  "id": "",
  "impid": "",
  "adm": "",
  "adomain": [
  ],
  "crid": "",
  "ext": {
    "prebid": {
      "meta": {
        "adaptercode": "mockSeatPlaceholder"
      }
    }
  }
}
"""
            ).apply {
                // Price must be stored as a Double; any other type or a missing key gives 0.0.
                put("price", ad.getAdInfo()["price"] as? Double ?: 0.0)
                val ext = optJSONObject("ext")
                val prebid = ext?.optJSONObject("prebid")
                val meta = prebid?.optJSONObject("meta")
                // Each lookup is null-safe, so a template without ext, prebid or meta skips this
                // write; org.json removes the key when the bidder value is null.
                meta?.put("adaptercode", ad.getAdInfo()["client_bidder"])
            }
        )
    }

    /**
     * Sent only when the lost-bid flag is on; ad may be null, in which case the event has no
     * response part.
     */
    fun MesTracker.trackAdBidLost(
        adRequest: MESAdRequest,
        bidResponse: BidResponse?,
        ad: MSPAd?,
        winnerBidderName: String,
        winnerPrice: Float,
        bidRequestId: String
    ) {
        // This uses its own flag, not shouldLogMESEvent, so lost-bid logging can be switched
        // separately from the other gated events.
        if (AdConfigManager.shouldLogAdBidLostEvent.not()) return

        val bid = bidResponse?.bid()
        val buckets = getBuckets(bidResponse?.analytics()?.g())
        val inferredCountry = getInferredCountry(bidResponse?.analytics()?.g())
        // The request id falls back to bidRequestId when the response has no id, so this event
        // never reaches the uuid fallback unless a winning bid is also missing.
        trackAdBidLost(
            MesAdBidLostEvent(
                request =  getMesAdRequest(adRequest, bid, ad, buckets, inferredCountry, bidResponse?.requestId() ?: bidRequestId),
                response = ad?.let { getMesAdResponse(it, bid) },
                winningBidder = winnerBidderName,
                winningBidPrice = winnerPrice,
                sdkVersion = "3.6.1",
            )
        )
    }

    /**
     * Not gated by any AdConfigManager flag; a click is always sent, with the mocked bid standing
     * in when the response has no bid.
     */
    fun MesTracker.trackAdClick(
        adRequest: MESAdRequest,
        bidResponse: BidResponse?,
        ad: MSPAd,
    ) {
        val bid = bidResponse?.bid()
        val buckets = getBuckets(bidResponse?.analytics()?.g())
        val inferredCountry = getInferredCountry(bidResponse?.analytics()?.g())
        trackAdClick(
            MesAdClickEvent(
                request = getMesAdRequest(adRequest, bid, ad, buckets, inferredCountry),
                response = getMesAdResponse(ad, bid),
                sdkVersion = "3.6.1"
            )
        )
    }

    /**
     * Screenshots are added to the built response with copy, so only these two fields differ from
     * a normal response.
     */
    public fun MesTracker.trackAdHide(
        adRequest: MESAdRequest?,
        bidResponse: BidResponse?,
        ad: MSPAd,
        reason: String,
        adScreenshot: ByteArray? = null,
        fullScreenshot: ByteArray? = null,
    ) {
        // A missing request drops the event quietly, because getMesAdRequest needs a non-null
        // request.
        if (adRequest == null) return

        val bid = bidResponse?.bid()
        val buckets = getBuckets(bidResponse?.analytics()?.g())
        val inferredCountry = getInferredCountry(bidResponse?.analytics()?.g())
        trackAdHide(
            MesAdHideEvent(
                request = getMesAdRequest(adRequest, bid, ad, buckets, inferredCountry),
                response = getMesAdResponse(ad, bid).copy(
                    adScreenshot = adScreenshot,
                    fullScreenshot = fullScreenshot,
                ),
                why = reason,
                sdkVersion = "3.6.1",
            )
        )
    }

    /**
     * Like clicks, impressions are not gated and always produce both request and response parts.
     */
    fun MesTracker.trackAdImpression(
        adRequest: MESAdRequest,
        bidResponse: BidResponse?,
        ad: MSPAd,
    ) {
        val bid = bidResponse?.bid()
        val buckets = getBuckets(bidResponse?.analytics()?.g())
        val inferredCountry = getInferredCountry(bidResponse?.analytics()?.g())
        trackAdImpression(
            MesAdImpressionEvent(
                request = getMesAdRequest(adRequest, bid, ad, buckets, inferredCountry),
                response = getMesAdResponse(ad, bid),
                sdkVersion = "3.6.1"
            )
        )
    }

    /**
     * Shares the hide flow: early return on a null request and screenshots copied onto the
     * response, plus the optional free-text details.
     */
    fun MesTracker.trackAdReport(
        adRequest: MESAdRequest?,
        bidResponse: BidResponse?,
        ad: MSPAd,
        reason: String,
        description: String?,
        adScreenshot: ByteArray? = null,
        fullScreenshot: ByteArray? = null
    ) {
        if (adRequest == null) return

        val bid = bidResponse?.bid()
        val buckets = getBuckets(bidResponse?.analytics()?.g())
        val inferredCountry = getInferredCountry(bidResponse?.analytics()?.g())
        trackAdReport(
            MesAdReportEvent(
                request =  getMesAdRequest(adRequest, bid, ad, buckets, inferredCountry),
                response = getMesAdResponse(ad, bid).copy(
                    adScreenshot = adScreenshot,
                    fullScreenshot = fullScreenshot,
                ),
                why = reason,
                details = description,
                sdkVersion = "3.6.1"
            )
        )
    }

    /**
     * Sent before any response exists, so there is no ad, no inferred country, and the id comes
     * from the bid or the request uuid.
     */
    fun MesTracker.trackAdRequest(
        adRequest: MESAdRequest,
        winnerBid: Bid? = null,
    ) {
        if (AdConfigManager.shouldLogMESEvent.not()) return

        // Buckets are taken from a null analytics value, the same input the other functions use
        // when they have no response.
        val buckets = getBuckets(bidResponse = null)
        trackAdRequest(
            MesAdRequestEvent(
                request = getMesAdRequest(
                    adRequest = adRequest,
                    winnerBid = winnerBid,
                    ad =  null,
                    buckets = buckets,
                ),
                sdkVersion = "3.6.1"
            )
        )
    }

    /**
     * A null ad, for example on an error, sends the event with a null response and only the
     * request, latency and error fields.
     */
    fun MesTracker.trackAdResponse(
        adRequest: MESAdRequest,
        bidResponse: BidResponse?,
        ad: MSPAd?,
        latency: Int,
        errorCode: ErrorCode,
        errorMessage: String? = null,
    ) {
        // All of request, response, get and load events share shouldLogMESEvent, so turning it off
        // stops all four together.
        if (AdConfigManager.shouldLogMESEvent.not()) return

        val bid = bidResponse?.bid()
        val buckets = getBuckets(bidResponse?.analytics()?.g())
        val inferredCountry = getInferredCountry(bidResponse?.analytics()?.g())
        trackAdResponse(
            MesAdResponseEvent(
                request = getMesAdRequest(adRequest, bid, ad, buckets, inferredCountry),
                response = ad?.let { getMesAdResponse(ad, bid) },
                latency = latency,
                errorCode = errorCode,
                errorMessage = errorMessage,
                sdkVersion = "3.6.1",
            )
        )
    }

    /**
     * Both checks must pass: the global flag first, then a non-null request.
     */
    fun MesTracker.trackGetAd(
        adRequest: MESAdRequest?,
        bidResponse: BidResponse?,
        ad: MSPAd,
        errorCode: ErrorCode,
        errorMessage: String? = null,
    ) {
        if (AdConfigManager.shouldLogMESEvent.not()) return
        if (adRequest == null) return

        val bid = bidResponse?.bid()
        val buckets = getBuckets(bidResponse?.analytics()?.g())
        val inferredCountry = getInferredCountry(bidResponse?.analytics()?.g())
        trackGetAd(
            MesGetAdEvent(
                request = getMesAdRequest(adRequest, bid, ad, buckets, inferredCountry),
                response = getMesAdResponse(ad, bid),
                errorCode = errorCode,
                errorMessage = errorMessage,
                sdkVersion = "3.6.1"
            )
        )
    }


    /**
     * Unlike most events, this one passes the response's request id, and it sets org and app on
     * the event itself as well as inside the request.
     */
    fun MesTracker.trackLoadAd(
        adRequest: MESAdRequest,
        bidResponse: BidResponse?,
        ad: MSPAd?,
        latency: Int,
        errorCode: ErrorCode,
        filledFromCache: Boolean = false,
        errorMessage: String? = null,
    ) {
        if (AdConfigManager.shouldLogMESEvent.not()) return

        val bid = bidResponse?.bid()
        val buckets = getBuckets(bidResponse?.analytics()?.g())
        val inferredCountry = getInferredCountry(bidResponse?.analytics()?.g())
        trackLoadAd(
            MesLoadAdEvent(
                request = getMesAdRequest(adRequest, bid, ad, buckets, inferredCountry, bidResponse?.requestId()),
                response = ad?.let { getMesAdResponse(ad, bid) },
                org = adRequest.getOrg(),
                app = adRequest.getApp(),
                latency = latency,
                errorCode = errorCode,
                errorMessage = errorMessage,
                fillFromCache = filledFromCache,
                sdkVersion = "3.6.1"
            )
        )
    }


    /**
     * The battery, memory and power-mode lookups below read device state from the context, which
     * is why the caller must hold the network-state permission.
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public fun MesTracker.trackSdkInit(
        org: String,
        app: String,
        latency: Int,
        totalCompleteTime: Int,
        completeTimeByAdNetwork: Map<String, Int>,
        mspId: String,
        context: Context,
        adId: String,
        ppid: String,
        sdkSignal: SdkSignal,
        deviceSignal: DeviceSignal,
        appSignal: AppSignal,
    ) {
        // Device values are read at call time from the context and the default timezone, while the
        // three signal objects are passed through unchanged.
        trackSdkInit(
            MesSdkInitEvent(
                org = org,
                app = app,
                latency = latency,
                totalCompleteTime = totalCompleteTime,
                completeTimeByAdNetwork = completeTimeByAdNetwork,
                sdkVersion = "3.6.1",
                mspId = mspId,
                adId = adId,

                batteryLevel = getBatteryLevel(context),
                batteryCharging = getBatteryStatus(context),
                fontScale = getFontSize(context),
                timeZone = getDeviceTimezone(),
                deviceFreeMemory = getAvailableMemory(context),
                lowPowerMode = getIsLowPowerMode(context) == "true",
                lowDataMode = getIsLowDataMode(context) == "true",

                ppidHash = ppid,
                sdkSignal = sdkSignal,
                deviceSignal = deviceSignal,
                appSignal = appSignal,
            )
        )
    }

    /**
     * Not gated and not tied to any ad; it only wraps the signal type and the three signal objects
     * into one event.
     */
    public fun MesTracker.trackUserSignal(
        type: UserSignalType,
        sdkSignal: SdkSignal,
        deviceSignal: DeviceSignal,
        appSignal: AppSignal
    ) {
        trackUserSignal(MesUserSignalEvent(
            type = type,
            sdkSignal = sdkSignal,
            deviceSignal = deviceSignal,
            appSignal = appSignal,
        ))
    }
}
