// Stand-in for Amazon APS's DTBAdNetwork: the mediation that requests the bid.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
