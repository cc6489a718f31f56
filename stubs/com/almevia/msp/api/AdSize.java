// Stand-in for the MSP ad SDK (see README): a banner size in dp.
package com.almevia.msp.api;

public class AdSize {
    private final int width;
    private final int height;
    private final boolean isAdaptive;
    private final boolean isInline;

    public AdSize(int width, int height, boolean isAdaptive, boolean isInline) {
        this.width = width;
        this.height = height;
        this.isAdaptive = isAdaptive;
        this.isInline = isInline;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
