/*
 * Helpers for the debug screens: a Boolean-to-visibility mapper, a label-to-value converter and
 * the builder of the test parameter map sent with each ad request.
 */
package com.almevia.msp.debug

import android.text.TextUtils
import android.view.View

internal fun Boolean.visibleOrGone(): Int {
    return if (this) View.VISIBLE else View.GONE
}

internal fun convertToValue(text: String): String {
    return when {
        TextUtils.equals(text, "Facebook") -> {
            "msp_fb"
        }

        // Facebook is checked first, so it maps to msp_fb even if networkSet contains it; other
        // listed names become msp_ plus their lowercase form.
        networkSet.contains(text) -> {
            "msp_${text.lowercase()}"
        }

        TextUtils.equals(text, "Multi_Format(Banner & Native)") -> {
            "multi_format"
        }

        else -> {
            text.lowercase()
        }
    }
}

internal fun getTestParams(
    network: String,
    creativeType: String,
    layout: String,
    highEngagement: String,
): Map<String, Any> {
    // is_vertical ignores case, so Vertical and VERTICAL both give true.
    val testParams = hashMapOf<String, Any>(
        "test_ad" to true,
        "ad_network" to network,
        "creative_type" to creativeType,
        "is_vertical" to layout.equals("vertical", ignoreCase = true),
    )
    // Case-sensitive: only exactly yes adds the layout key; Yes leaves it out.
    if (highEngagement == "yes") {
        testParams["layout"] = "cancel_top_right"
    }
    return testParams
}
