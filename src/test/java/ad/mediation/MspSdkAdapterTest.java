/*
 * Checks that MspSdkAdapter passes its JSON config and the IAB consent strings found in the
 * default shared preferences on to MSPManager. The org is set while initialize runs, but the
 * completion callback comes later through the main looper. The log line that results records every
 * value that reached the SDK.
 */
package ad.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.almevia.msp.MSPManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MspSdkAdapterTest {
    @Test
    public void initializeHandsConfigAndConsentToMsp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the adapter reads these values during initialize.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "tc1")
                .putString("IABTCF_PurposeConsents", "01").putString("IABUSPrivacy_String", "1YYN").commit();
        String[] result = new String[1];
        AdNetworkBridge bridge = new MspSdkAdapter();
        bridge.initialize(activity, new JSONObject("{apiKey: k1, hostUrl: 'http://host.test/a', orgId: 7, appId: 9}"),
                true, (name, json) -> result[0] = json);
        assertEquals("7", MSPManager.INSTANCE.getOrg());
        // Still null here: completion is posted to the main looper and has not run yet.
        assertNull(result[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper drains, the callback receives "msp".
        assertEquals("msp", result[0]);
        // The log shows the TC string tc1, userConsent false with purpose string "01", doNotSell
        // true with the US privacy string "1YYN", and test true matching the true passed to
        // initialize.
        assertTrue(ShadowLog.getLogsForTag("MSP").stream().anyMatch(l -> l.msg.equals("init: org 7, app 9, host "
                + "http://host.test/a, key k1, consent 'tc1', userConsent false, doNotSell true, ageRestricted false, test true")));
    }
}
