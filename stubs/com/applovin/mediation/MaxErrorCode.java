// Stand-in for AppLovin MAX's MaxErrorCode: the error codes its load and display errors carry.
package com.applovin.mediation;

public final class MaxErrorCode {
    public static final int NO_FILL = 204;
    public static final int AD_DISPLAY_FAILED = -4205;

    private MaxErrorCode() {
    }
}
