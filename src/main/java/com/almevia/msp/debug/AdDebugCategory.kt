/*
 * Five debug setting categories: network, format, creative type, layout and high engagement.
 */
package com.almevia.msp.debug

enum class AdDebugCategory {
    NETWORK,
    FORMAT,
    CREATIVE_TYPE,
    LAYOUT,
    HIGH_ENGAGEMENT,
}
