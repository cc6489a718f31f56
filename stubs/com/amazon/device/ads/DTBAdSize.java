// Stand-in for Amazon APS's DTBAdSize: an ad size with the slot it is bid for.
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return slotUUID;
    }
}
