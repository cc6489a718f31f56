/*
 * Formats the stored epoch time with a new SimpleDateFormat on each call, in the default time
 * zone; Locale.US keeps the digits ASCII.
 */
package system;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// A point in time (milliseconds since the epoch) written as a local date, "yyyy-MM-dd".
public class DateValue {
    private final long millis;

    public DateValue(long millis) {
        this.millis = millis;
    }

    public String format() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }
}
