/*
 * Assigns a MAX segment to an adapter based on its recent eCPM. The constructor reads a lookback
 * count, a tag, thresholds and matching indexes from the config. applySegment averages the stored
 * per-session figures and picks an index from the thresholds. It then registers a MaxSegment with
 * SegmentStore and appends "tag:index" to the adapter's segmentIds.
 */
package ad.mediation;

import com.applovin.mediation.MaxSegment;

import network.AdNetworkContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.PrefsStore;

public class SessionEcpmTargeting {
    private float[] ecpmThresholds = new float[0];
    private int[] indexes = new int[0];
    private int lastNSessions;
    private int tag;

    public SessionEcpmTargeting(JSONObject config) {
        this.lastNSessions = config.optInt("lastNSession", 0);
        this.tag = config.optInt("tag", 0);
        if (config.has("ecpm")) {
            JSONArray arr = config.optJSONArray("ecpm");
            ecpmThresholds = new float[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                ecpmThresholds[i] = (float) arr.optDouble(i, 0);
            }
        }
        if (config.has("index")) {
            JSONArray arr = config.optJSONArray("index");
            indexes = new int[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                indexes[i] = arr.optInt(i, 0);
            }
        }
    }

    // Average revenue per impression over the last N sessions.
    private float computeSessionEcpm(AdNetworkContext ctx) {
        try {
            int sessionCount = PrefsStore.instance.getInt("ivy_session_count", 0);
            float totalRevenue = 0;
            int totalImpressions = 0;
            for (int i = 0; i < lastNSessions; i++) {
                // Sessions are walked back from the newest index, sessionCount - 1; with a count
                // of 2 and lastNSessions 5, only indexes 1 and 0 are read.
                int sIdx = sessionCount - i - 1;
                if (sIdx < 0) break;
                // Both keys include the context key, so figures are kept apart per context.
                String revKey = "ivy_session_" + sIdx + "_ecpm_" + ctx.getKey();
                String impKey = "ivy_session_" + sIdx + "_counter_" + ctx.getKey();
                float revenue = PrefsStore.instance.getFloat(revKey, 0);
                int impressions = PrefsStore.instance.getInt(impKey, 0);
                // Sessions with no impressions add neither revenue nor count.
                if (impressions > 0) {
                    totalRevenue += revenue;
                    totalImpressions += impressions;
                }
            }
            // For example, revenue 0.3 over 2 impressions plus 0.6 over 4 gives 0.9 / 6 = 0.15.
            return totalImpressions > 0 ? totalRevenue / totalImpressions : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void applySegment(AdAdapter adapter) {
        float ecpm = computeSessionEcpm(adapter.context);
        // Zero comes from having no impressions, a lookback of 0 or a read error, and it applies
        // no segment.
        if (ecpm == 0) return;
        int idx = -1;
        // The first threshold above the ecpm picks the index at the same position. With thresholds
        // [0.5, 1.0] and ecpm 0.7, idx is 1. An ecpm at or above every threshold, or a config
        // without thresholds or indexes, adds no segment.
        for (int j = 0; j < ecpmThresholds.length; j++) {
            if (ecpm < ecpmThresholds[j]) {
                idx = j;
                break;
            }
        }
        if (idx >= 0 && idx < indexes.length) {
            ArrayList<Integer> segmentIds = new ArrayList<>();
            segmentIds.add(indexes[idx]);
            MaxSegment segment = new MaxSegment(tag, segmentIds);
            SegmentStore.add(segment);
            String segmentId = tag + ":" + indexes[idx];
            // Repeated calls append, so two calls with tag 3 and index 7 give "3:7,3:7".
            if (adapter.segmentIds == null) {
                adapter.segmentIds = segmentId;
            } else {
                adapter.segmentIds += "," + segmentId;
            }
        }
    }
}
