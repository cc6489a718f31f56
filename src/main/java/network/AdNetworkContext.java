/*
 * Gives each ad type a fixed lower-case key that callers build prefs names from, such as
 * "ivy_session_4_counter_interstitial".
 */
package network;

/**
 * The ad type an adapter serves. The key names the type in prefs keys, such as the per-session
 * eCPM records.
 */
public enum AdNetworkContext {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded");

    private final String key;

    AdNetworkContext(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
