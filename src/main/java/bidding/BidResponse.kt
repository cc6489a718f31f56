/*
 * Reads the stored response each time an accessor is called. Each accessor walks its path with opt
 * calls and returns null when any step is missing, so a malformed response gives nulls instead of
 * exceptions.
 */
package bidding

import org.json.JSONObject

/**
 * An OpenRTB bid response: its "id" is the id of the request it answers, its winning bid is the
 * first bid of the first seatbid, and "ext.analytics" carries the auction's analytics.
 */
class BidResponse(private val json: JSONObject) {
    /**
     * A missing "id" and an empty one both give null.
     */
    fun requestId(): String? = json.optString("id").ifEmpty { null }

    fun bid(): Bid? {
        val bid = json.optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0)
        return bid?.let { Bid.fromJSONObject(it) }
    }

    fun analytics(): Analytics? = json.optJSONObject("ext")?.optJSONObject("analytics")?.let { Analytics(it) }

    /** The "ext.analytics" object of a bid response. */
    class Analytics(private val json: JSONObject) {
        /**
         * The grouping object "g" that the auction put this request in: its "buckets" (names) and the
         * "country" it inferred for the device.
         */
        fun g(): JSONObject? = json.optJSONObject("g")
    }
}
