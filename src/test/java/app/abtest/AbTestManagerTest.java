/*
 * Tests the A/B engine: initAbTest assigns variants by hashing the user id and keeps them across
 * runs, activateVariant forces given variants, and collectUserParams builds the map that
 * conditions are tested against. FlowAssigner is also tested on its own against an inline tree of
 * domain groups, domains, layers and experiments, whose splits are checked with known hash values.
 * State goes through PrefsStore, with assigned codes kept in "sdk_ab_history" and activation
 * events read from the "IvyTrack" log.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.abtest.AbTestManager.FlowAssigner;
import storage.PrefsStore;
import util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class AbTestManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PrefsStore.init(context);
        DeviceInfo.init(context);
    }

    /**
     * Counts "sdk_ab_activation" entries in the IvyTrack log; the count adds up over the whole
     * test.
     */
    private static int activations() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IvyTrack")) {
            if (item.msg.startsWith("sdk_ab_activation")) n++;
        }
        return n;
    }

    /**
     * Reads the stored history JSON array into a TreeSet, so assertions see sorted, duplicate-free
     * codes.
     */
    private static Set<String> history() throws Exception {
        JSONArray arr = new JSONArray(PrefsStore.instance.getString("sdk_ab_history", "[]"));
        Set<String> codes = new TreeSet<>();
        for (int i = 0; i < arr.length(); i++) codes.add(arr.getString(i));
        return codes;
    }

    @Test
    public void initAbTestAssignsByHashAndKeepsVariantsOnTheNextRun() throws Exception {
        // u2 hashes into the first variant of both experiments; u3 would get the second ones.
        PrefsStore.instance.putString("_custom_user_id_", "u2");
        AbTestManager.initAbTest(context);
        AbTestManager.AbResult r = AbConfigStore.getInstance().getLatest();
        // The summary lists one entry per experiment, separated by commas; "??" appears where no
        // domain code is given.
        assertEquals("D1-E1-V1,??-E2-V3", r.summary);
        // Domain-level values come from domainConfig; the experiment's value for refresh_sec (30)
        // is kept apart in experimentConfig together with its variant id.
        assertEquals(40, r.domainConfig.getInt("refresh_sec"));
        assertEquals(3, r.domainConfig.getInt("cap"));
        JSONObject refresh = r.experimentConfig.getJSONObject("refresh_sec");
        assertEquals(30, refresh.getInt("val"));
        assertEquals("var_refresh_a", refresh.getString("vid"));
        assertEquals("var_theme_a", r.experimentConfig.getJSONObject("theme").getString("vid"));
        // The history records the group, domain, layer, experiment and variant codes of every
        // assignment.
        assertEquals("[dg_main, dom_ads, exp_refresh, exp_theme, lay_ads, var_refresh_a, var_theme_a]", history().toString());
        // The first run logs two activations, one for each experiment assigned.
        assertEquals(2, activations());

        // A user id that would hash to other variants gets the saved ones, yet activation is
        // logged again on this run.
        PrefsStore.instance.putString("_custom_user_id_", "u3");
        AbTestManager.initAbTest(context);
        assertEquals("D1-E1-V1,??-E2-V3", AbConfigStore.getInstance().getLatest().summary);
        assertEquals(4, activations());
    }

    @Test
    public void activateVariantAssignsExactlyTheKnownVariants() throws Exception {
        // The argument is a semicolon-separated list; the unknown id is dropped without error.
        AbTestManager.activateVariant(context, "var_theme_b; no_such_variant");
        AbTestManager.AbResult r = AbConfigStore.getInstance().getLatest();
        assertEquals("??-E2-V4", r.summary);
        // Only the forced variant's experiment appears in experimentConfig, while domainConfig
        // still holds refresh_sec 45.
        assertEquals("{\"theme\":{\"val\":\"dark\",\"vid\":\"var_theme_b\"}}", r.experimentConfig.toString());
        assertEquals(45, r.domainConfig.getInt("refresh_sec"));
        // Forced assignments add the "__forced_variant__" marker to the history.
        assertEquals("[__forced_variant__, exp_theme, var_theme_b]", history().toString());
        assertEquals(1, activations());
    }

    @Test
    public void collectUserParamsExpandsInstallDataTagsAndDeviceFields() throws Exception {
        PrefsStore.instance.putString("cache_install_data", "{media_source:'net_x',campaign_id:'c9'}");
        // Names in lumina_user_group become keys with "1"; lumina_user_tag is a JSON string, where
        // "level_vip_3" gives key level_vip with "3" and "solo" gives "1"; other keys are copied
        // as they are.
        PrefsStore.instance.putString("sdk_cache_user_tags",
                "{lumina_user_group:['g_paid'],lumina_user_tag:'[\"level_vip_3\",\"solo\"]',plan:'gold'}");
        Shadows.shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier X");
        // collectUserParams returns a cached map, so clearing it makes initAbTest refill it from
        // this test's data.
        AbTestManager.collectUserParams(context).clear(); // drops the map an earlier test cached
        AbTestManager.initAbTest(context); // the app's first launch; it fills the params
        Map<String, Object> p = AbTestManager.collectUserParams(context);
        assertEquals("net_x", p.get("media_source"));
        assertEquals("c9", p.get("campaign_id"));
        // With no advertising id, ad_id is the empty string.
        assertEquals("", p.get("ad_id"));
        assertTrue(((String) p.get("installed_date")).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals("1", p.get("g_paid"));
        assertEquals("3", p.get("level_vip"));
        assertEquals("1", p.get("solo"));
        assertEquals("gold", p.get("plan"));
        assertEquals("1", p.get("is_new_user"));
        // The start count is raised after is_new_user is worked out, so this first launch still
        // counts as new.
        assertEquals(1, PrefsStore.instance.getInt("_app_start_times", 0)); // counted for the next launch
        assertEquals("unset", p.get("ad_value"));
        assertEquals(Build.VERSION.RELEASE, p.get("os_version"));
        assertEquals("Carrier X", p.get("carrier"));
        assertEquals("cellular", p.get("network_type"));
        assertEquals("US", p.get("country_code"));
        // app_version is stored as a Long.
        assertEquals(1L, p.get("app_version"));
    }

    // Group g splits dA [0, 40) and dB [40, 80) and leaves [80, 100) unassigned. eA's variants
    // cover [0, 10) and [10, 20), so higher hashes fall back to the last one.
    private static final String TREE = "{flow_domain_group:[{id:'g'}],"
            + "flow_domain:[{id:'dA',domain_group_id:'g',flow_percentage:40},"
            + "{id:'dB',domain_group_id:'g',flow_percentage:40,used_flow_percentage:40}],"
            + "flow_layer:[{id:'lA',flow_domain_id:'dA'},{id:'lB',flow_domain_id:'dB'}],experiment:["
            + "{id:'eA',layer_id:'lA',flow_percentage:100,user_condition:{filters:["
            + "{key:'country_code',calcu_symbol:'con',value:['US','CA']},{key:'ram',type:'int',calcu_symbol:'gteq',value:['4']}]},"
            + "variant_group:[{id:'vA1',flow_percentage:10},{id:'vA2',flow_percentage:10,used_flow_percentage:10,test_user_codes:['wl']}]},"
            + "{id:'eB',layer_id:'lB',flow_percentage:100,user_condition:{filters:[{key:'none',calcu_symbol:'ex'}]},"
            + "user_rules:{logical_operation:'or',user_condition:{filters:[{key:'plan',calcu_symbol:'eq',value:['gold']}]},"
            + "event_condition:'g_paid'},variant_group:[{id:'vB',flow_percentage:100}]},"
            + "{id:'eN',user_scope:'new',flow_percentage:100,variant_group:[{id:'vN',flow_percentage:100}]}]}";

    /**
     * Turns key/value pairs into params, assigns on a freshly built tree with an empty history,
     * and returns the variant ids followed by the domain recorded in the history, or "-" when none
     * is.
     */
    private static String assign(String user, String... kv) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        Set<String> history = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        for (FlowAssigner.Assignment a : FlowAssigner.assignFlow(user,
                FlowAssigner.buildFlowTree(new JSONObject(TREE)), params, history)) {
            sb.append(a.variantId).append(' ');
        }
        return sb.append(history.contains("dA") ? "dA" : history.contains("dB") ? "dB" : "-").toString();
    }

    @Test
    public void assignmentFollowsSplitsConditionsScopeAndWhitelist() throws Exception {
        // Hashes: u7 group 17.7, eA 3.3; u2 group 23.3, eA 22.1; u5 group 43.6; u1 group 82.6;
        // wl group 60.7, eA 8.1.
        assertEquals("vA1 dA", assign("u7", "country_code", "us", "ram", "4"));
        // u2's eA hash 22.1 is past vA2's range [10, 20), so it falls back to the last variant.
        assertEquals("vA2 dA", assign("u2", "country_code", "CA", "ram", "8"));
        // A failed condition gives no variant, but the domain is still written to the history.
        assertEquals("dA", assign("u7", "country_code", "FR", "ram", "8"));
        assertEquals("dA", assign("u7", "country_code", "US", "ram", "2"));
        // user_rules (or) wins over eB's failing user_condition.
        assertEquals("vB dB", assign("u5", "plan", "GOLD"));
        // The event condition is met by a g_paid param being present.
        assertEquals("vB dB", assign("u5", "g_paid", "1"));
        assertEquals("dB", assign("u5", "plan", "silver"));
        // Past every domain range; only the root-level experiment for new users.
        assertEquals("-", assign("u1"));
        // eN sits at the root with user_scope 'new', so it applies only when is_new_user is "1".
        assertEquals("vN -", assign("u1", "is_new_user", "1"));
        // The whitelist beats the group hash, the variant hash and the conditions.
        assertEquals("vA2 dA", assign("wl", "country_code", "FR"));
    }
}
