/*
 * Wraps one bid's JSON as it was passed in. fromJSONObject is the only way to build one; id reads
 * "" when the bid has no "id", and toString returns the JSON.
 */
package bidding

import org.json.JSONObject

/** One OpenRTB bid (a seatbid's "bid" entry), kept as its JSON. */
class Bid private constructor(private val json: JSONObject) {
    fun id(): String = json.optString("id")

    /** The bid's JSON, as it is sent on. */
    override fun toString(): String = json.toString()

    companion object {
        @JvmStatic
        fun fromJSONObject(json: JSONObject): Bid = Bid(json)
    }
}
