package com.almevia.msp.auction

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One bidder of a placement, parsed from the snake_case keys of the msp_ad_config JSON.
 */
@Serializable
data class BidderInfo(
    val name: String,
    @SerialName("bidder_format") val bidderFormat: String,
    @SerialName("bidder_placement_id") val bidderPlacementId: String,
)
