package com.almevia.msp.debug

/**
 * The ad network names that the debug screen offers; convertToValue gives each the "msp_" prefix.
 */
internal val networkSet = setOf("Nova", "Facebook")
