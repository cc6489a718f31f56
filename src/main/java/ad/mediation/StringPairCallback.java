/*
 * Receives an event name paired with a JSON string.
 */
package ad.mediation;

public interface StringPairCallback {
    void onResult(String eventName, String jsonStr);
}
