/*
 * Reads the network operator's name from TelephonyManager; a missing service or a null name
 * becomes an empty string.
 */
package system;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierInfo {
    // The network operator's name, "" when unknown.
    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }
}
