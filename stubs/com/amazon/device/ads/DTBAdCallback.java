// Stand-in for Amazon APS's DTBAdCallback: the answer to a bid request.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
