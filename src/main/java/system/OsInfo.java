/*
 * Returns Build.VERSION.RELEASE unchanged, without parsing.
 */
package system;

import android.os.Build;

public class OsInfo {
    // The user-visible Android version, e.g. "15".
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
