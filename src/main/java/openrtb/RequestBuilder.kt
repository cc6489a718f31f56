/*
 * Edits and reads back one JSON object. requestId reads and writes its "id", and ortbRequest wraps
 * that same object. Request.device and Device.country create "device" and "geo" the first time
 * they are used, so anything written through them appears in the builder's JSON and in toString.
 */
package openrtb

import org.json.JSONObject

/** Builds the OpenRTB request JSON of an ad request: its "id" and its "device". */
class RequestBuilder {
    private val json = JSONObject()

    /**
     * Reads "" until set, because optString falls back to an empty string.
     */
    var requestId: String
        get() = json.optString("id")
        set(value) {
            json.put("id", value)
        }

    fun ortbRequest(): Request = Request(json)

    override fun toString(): String = json.toString()

    class Request(private val json: JSONObject) {
        fun device(): Device = Device(json.optJSONObject("device") ?: JSONObject().also { json.put("device", it) })
    }

    /** The request's "device"; country is its "geo.country" (ISO-3166-1 alpha-3), null until set. */
    class Device(private val json: JSONObject) {
        var country: String?
            get() = json.optJSONObject("geo")?.optString("country")?.ifEmpty { null }
            set(value) {
                (json.optJSONObject("geo") ?: JSONObject().also { json.put("geo", it) }).put("country", value)
            }
    }
}
