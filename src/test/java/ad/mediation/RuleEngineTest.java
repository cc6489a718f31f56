/*
 * Tests RuleEngine.resolveVariant, which picks a variant ("bx") from prioritised experiment rules
 * whose conditions are tested against device and install data. A chosen variant is saved in
 * PrefsStore and returned again for the same experiment, and the low_device result is cached once
 * worked out. No matching rule, or no rules at all, gives "default". Because PrefsStore keeps
 * state between calls, the order of calls inside each test matters.
 */
package ad.mediation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.PrefsStore;
import util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest {
    // eB is listed first but eA has the lower priority; eA needs api_version in the range and a
    // media_source other than net_x.
    private static final String RULES = "[{priority:2,expName:'eB',condition:[[{key:'media_source',include:['organic']}]],bx:'b_only'},"
            + "{priority:1,expName:'eA',condition:[[{key:'api_version',include:%s},{key:'media_source',exclude:['net_x']}]],"
            + "bx:['x','y','z'],ratio:%s}]";

    /**
     * Each test starts by setting up PrefsStore and DeviceInfo, which RuleEngine reads.
     */
    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsStore.init(context);
        DeviceInfo.init(context);
    }

    /**
     * A null lowDevices yields the JSON text "low_devices:null".
     */
    private static String resolve(String rules, String lowDevices) throws Exception {
        return RuleEngine.resolveVariant(new JSONObject("{rules:" + rules + ",low_devices:" + lowDevices + "}"));
    }

    @Test
    public void resolveVariantPicksByPriorityAndKeepsTheExperimentsVariant() throws Exception {
        // SDK 35: [30, -1) matches, so eA wins on priority and its weights pick y.
        assertEquals("y", resolve(String.format(RULES, "[30,-1]", "[0,1,0]"), null));
        // The chosen variant is persisted under "_bx_id_".
        assertEquals("y", PrefsStore.instance.getString("_bx_id_", ""));
        // The same experiment returns the stored variant, whatever its weights now say.
        assertEquals("y", resolve(String.format(RULES, "[30,-1]", "[1,0,0]"), null));
        // The range's max is exclusive, so eA fails and eB decides.
        assertEquals("b_only", resolve(String.format(RULES, "[0,35]", "[1,0,0]"), null));
        // With media_source net_x, eA's exclude fails, and eB still needs "organic", so no rule
        // matches.
        PrefsStore.instance.putString("_af_media_source_", "net_x");
        assertEquals("default", resolve(String.format(RULES, "[30,-1]", "[1,0,0]"), null));
        // A config with no rules resolves to "default".
        assertEquals("default", RuleEngine.resolveVariant(new JSONObject()));
    }

    @Test
    public void lowDeviceIsCachedOnceComputed() throws Exception {
        // The template takes the experiment name and its single variant, so each call uses a new
        // experiment and nothing stored carries over.
        String rule = "[{expName:'%s',condition:[[{key:'low_device',include:['yes']}]],bx:'%s'}]";
        // Listing this device's Build.MODEL in low_devices makes low_device "yes".
        assertEquals("low", resolve(String.format(rule, "eL", "low"), "['" + Build.MODEL + "']"));
        // The list no longer names this device, but the cached "yes" still holds.
        assertEquals("low2", resolve(String.format(rule, "eL2", "low2"), "[]"));
    }
}
