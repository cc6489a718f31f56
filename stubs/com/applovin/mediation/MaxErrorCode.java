// Stand-in for AppLovin MAX's MaxErrorCode: the error codes its load errors carry.
package com.applovin.mediation;

public final class MaxErrorCode {
    public static final int NO_FILL = 204;

    private MaxErrorCode() {
    }
}
