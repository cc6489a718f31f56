// Stand-in for the MSP ad SDK (see README): a banner size in dp. The stand-in ad server's views
// take their container's size, so nothing reads it.
package com.almevia.msp.api;

public class AdSize {
    public AdSize(int width, int height, boolean isAdaptive, boolean isInline) {
    }
}
