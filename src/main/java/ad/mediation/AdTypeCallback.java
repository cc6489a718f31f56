/*
 * Callback set for one ad type, each method carrying the ad unit, platform and segment ids of the
 * event.
 */
package ad.mediation;

/**
 * Events of one ad type, implemented by the SDK's caller and handed to AdManager.initialize.
 */
public interface AdTypeCallback {
    void onAdLoadStarted(String adUnitId, String platform, String segmentIds);

    void onAdLoaded(String adUnitId, String platform, String networkName, String segmentIds);

    void onAdLoadFailed(String adUnitId, String platform, int code, String message, String segmentIds);

    void onAdShown(String adUnitId, String platform, String networkName, String segmentIds);

    void onAdShowFailed(String adUnitId, String platform, String message, String networkName,
                        String segmentIds, boolean fallback);

    void onAdClicked(String adUnitId, String platform, String networkName, String segmentIds);

    /**
     * onAdClosed puts the rewarded flag first and the platform before the ad unit, unlike the
     * other methods.
     */
    void onAdClosed(boolean rewarded, String platform, String adUnitId, String networkName, String segmentIds);

    void onAdRevenuePaid(double price, String adUnitId, String platform, String currency,
                         String networkName, String segmentIds);
}
