/*
 * Picks an experiment variant from a JSON config of rules. resolveVariant gathers targeting
 * values: country, media source, campaign, ad value, low-device flag, RAM, and app and API
 * version. It sorts rules by ascending priority and takes the first rule whose condition matches.
 * That rule's "bx" is returned as is or drawn at random using its ratio weights. The experiment
 * name and variant are stored in PrefsStore, so a later hit on the same experiment reuses the
 * stored variant. With no rules or no matching rule, the result is "default".
 */
package ad.mediation;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.PrefsStore;
import util.DeviceInfo;

public class RuleEngine {
    private static final Random random = new Random();

    private static double[] buildWeights(JSONArray ratio, int size) {
        double[] weights = new double[size];
        // Weights are used only when the ratio has one entry per variant; otherwise each of n
        // variants gets 1/n, for example 0.25 each for four.
        if (ratio != null && ratio.length() == size) {
            for (int i = 0; i < size; i++) {
                weights[i] = ratio.optDouble(i, 0);
            }
        } else {
            Arrays.fill(weights, 1.0 / size);
        }
        return weights;
    }

    private static Map<String, Object> buildTargetParams(JSONArray lowDevices) {
        Map<String, Object> params = new HashMap<>();
        params.put("country", DeviceInfo.getCountryCode());
        params.put("media_source", PrefsStore.instance.getString("_af_media_source_", "Organic"));
        params.put("campaign_id", PrefsStore.instance.getString("_af_campaign_id_", ""));
        params.put("ad_value", AdValueTracker.getInstance().getAdValue());
        params.put("low_device", resolveLowDevice(lowDevices));
        params.put("device_ram", DeviceInfo.formatRam(DeviceInfo.getTotalRam()));
        params.put("app_version", getAppVersionCode());
        params.put("api_version", Build.VERSION.SDK_INT);
        return params;
    }

    private static boolean matchesValues(Object value, JSONArray values) {
        // Two numbers form a range [min, max): with [1, 5], 1 and 4.9 match but 5 does not, and -1
        // leaves that end open. Any other array is a case-insensitive list of exact values.
        if (values.length() == 2 &&
                (values.opt(0) instanceof Number) &&
                (values.opt(1) instanceof Number)) {
            double x = toDouble(value);
            double min = values.optDouble(0, -1), max = values.optDouble(1, -1);
            return !((min != -1 && x < min) || (max != -1 && x >= max));
        }
        for (int j = 0; j < values.length(); j++) {
            if (String.valueOf(value).equalsIgnoreCase(values.optString(j))) {
                return true;
            }
        }
        return false;
    }

    private static String resolveLowDevice(JSONArray lowDevices) {
        if (lowDevices == null) return "no";
        // The answer is cached under "low_device" after the first check, so once stored, later
        // list contents are not consulted. A null list gives "no" without touching the cache.
        if (PrefsStore.instance.contains("low_device")) return PrefsStore.instance.getString("low_device", "no");
        String device = Build.DEVICE, model = Build.MODEL;
        for (int i = lowDevices.length() - 1; i >= 0; i--) {
            String ld = lowDevices.optString(i);
            // Matches when either Build.DEVICE or Build.MODEL equals an entry exactly.
            if (!device.equals(ld) && !model.equals(ld)) continue;
            PrefsStore.instance.putString("low_device", "yes");
            return "yes";
        }
        PrefsStore.instance.putString("low_device", "no");
        return "no";
    }

    private static boolean matchesCondition(JSONObject c, Map<String, Object> params) {
        // A condition whose key is missing from params never matches; include must match and
        // exclude must not, and either may be absent.
        final Object value = params.get(c.optString("key", ""));
        if (value == null) return false;
        final JSONArray include = c.optJSONArray("include");
        if (include != null && !matchesValues(value, include)) return false;
        final JSONArray exclude = c.optJSONArray("exclude");
        return exclude == null || !matchesValues(value, exclude);
    }

    /**
     * Groups are ORed and the conditions inside a group are ANDed. A null condition fails its
     * group, a null group is skipped, and an empty group matches.
     */
    private static boolean matchesAnyGroup(JSONArray conditionGroups, Map<String, Object> params) {
        if (conditionGroups == null) return false;
        for (int i = 0; i < conditionGroups.length(); i++) {
            final JSONArray conditions = conditionGroups.optJSONArray(i);
            if (conditions == null) continue;
            boolean ok = true;
            for (int j = 0; j < conditions.length(); j++) {
                final JSONObject c = conditions.optJSONObject(j);
                if (c == null || !matchesCondition(c, params)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static String resolveVariant(JSONObject config) throws Exception {
        final JSONArray rules = config.optJSONArray("rules");
        if (rules == null) return "default";
        final Map<String, Object> params = buildTargetParams(config.optJSONArray("low_devices"));
        final List<JSONObject> ruleList = new ArrayList<>();
        // getJSONObject throws for a non-object entry, and resolveVariant passes that on to its
        // caller.
        for (int i = 0; i < rules.length(); i++) ruleList.add(rules.getJSONObject(i));
        // The sort is stable, so rules with the same priority keep their config order; a missing
        // priority counts as 0.
        Collections.sort(ruleList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("priority", 0), b.optInt("priority", 0));
            }
        });
        String lastExp = PrefsStore.instance.getString("_last_exp_", "");
        String bxId = PrefsStore.instance.getString("_bx_id_", "");
        for (final JSONObject rule : ruleList) {
            if (!matchesAnyGroup(rule.optJSONArray("condition"), params))
                continue;
            // Returning to the stored experiment reuses its stored variant without a new draw.
            if (!lastExp.isEmpty() && rule.optString("expName").equals(lastExp)) {
                return bxId;
            }
            // The name is stored even when bx is neither a string nor an array; in that case the
            // loop moves on to the next matching rule.
            PrefsStore.instance.putString("_last_exp_", rule.optString("expName"));
            final Object bx = rule.opt("bx");
            final JSONArray ratio = rule.optJSONArray("ratio");
            if (bx instanceof String) return keepBx((String) bx);
            if (bx instanceof JSONArray) {
                JSONArray bxArray = (JSONArray) bx;
                List<String> bxList = new ArrayList<>();
                for (int j = 0; j < bxArray.length(); j++) {
                    bxList.add(bxArray.getString(j));
                }
                return keepBx(pickWeighted(bxList, buildWeights(ratio, bxList.size())));
            }
        }
        return "default";
    }

    // Stores the picked variant under "_bx_id_", which the same experiment returns next time.
    private static String keepBx(String bx) {
        PrefsStore.instance.putString("_bx_id_", bx);
        return bx;
    }

    private static double toDouble(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(v));
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    // Packs the first five version parts into three digits each.
    private static long getAppVersionCode() {
        String s = DeviceInfo.getVersionName();
        String[] p = (s == null ? "" : s).split("\\.");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int v = 0;
            if (i < p.length) {
                try {
                    v = Integer.parseInt(p[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            b.append(String.format(Locale.ENGLISH, "%03d", v));
        }
        // Version "1.12.3" becomes 001012003000000, that is 1012003000000; a non-numeric part
        // counts as 0.
        return Long.parseLong(b.toString());
    }

    private static String pickWeighted(List<String> bxList, double[] weights) {
        // r lies in [0, 1), and the first variant whose running weight sum reaches r wins. With
        // weights [0.2, 0.8] and r = 0.5, the sums are 0.2 and then 1.0, so the second variant is
        // picked. If the weights sum below r, the last variant is taken.
        double r = random.nextDouble();
        double sum = 0;
        for (int i = 0; i < bxList.size(); i++) {
            sum += weights[i];
            if (r <= sum) return bxList.get(i);
        }
        return bxList.get(bxList.size() - 1);
    }
}
