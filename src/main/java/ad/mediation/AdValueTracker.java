/*
 * Keeps a running average of recorded eCPMs in PrefsStore, storing the count and the average as
 * two separate entries that recordValue updates together.
 */
package ad.mediation;

import storage.PrefsStore;

/**
 * The user's ad value: the average of the recorded interstitial eCPMs. It is kept as text under
 * "_sdk_ad_value_", where the A/B test's user params read it too.
 */
public class AdValueTracker {
    private static final String VALUE_KEY = "_sdk_ad_value_";
    private static final String COUNT_KEY = "_sdk_ad_value_count_";
    private static final AdValueTracker instance = new AdValueTracker();

    public static AdValueTracker getInstance() {
        return instance;
    }

    public void recordValue(double ecpm) {
        int count = PrefsStore.instance.getInt(COUNT_KEY, 0);
        // With a stored average of 0.002 over 2 values, recording 0.005 gives (0.004 + 0.005) / 3
        // = 0.003 and a count of 3.
        double average = (getAdValue() * count + ecpm) / (count + 1);
        PrefsStore.instance.putInt(COUNT_KEY, count + 1);
        PrefsStore.instance.putString(VALUE_KEY, String.valueOf(average));
    }

    // 0 until a value is recorded.
    public double getAdValue() {
        try {
            // Stored text that does not parse reads as 0, while the count keeps growing, so the
            // next recordValue averages from 0.
            return Double.parseDouble(PrefsStore.instance.getString(VALUE_KEY, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
