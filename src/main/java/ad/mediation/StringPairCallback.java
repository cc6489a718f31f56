package ad.mediation;

public interface StringPairCallback {
    /**
     * Receives an event name with its payload as a JSON string.
     */
    void accept(String eventName, String jsonStr);
}
