// Stand-in for the MSP ad SDK (see README): told when MSP.init completes.
package com.almevia.msp.api;

public interface MSPInitListener {
    void onComplete(MSPInitStatus status, String description);
}
