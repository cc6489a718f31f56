// Stand-in for the MSP ad SDK (see README): the ad formats a request asks for.
package com.almevia.msp.api;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    NATIVE,
    MULTI_FORMAT
}
