/*
 * Keeps one process-wide holder for the latest A/B result. applyConfig replaces the whole object
 * and logs the summary, and getLatest returns whatever was set last. Because the field is
 * volatile, a reader on another thread sees the newest object without locking.
 */
package app.abtest;

import android.util.Log;

import org.json.JSONObject;

/**
 * Holds the latest A/B result that initAbTest applied, where the app reads it: the domain
 * defaults, the experiment config ({val, vid} per key) and the summary.
 */
public class AbConfigStore {
    private static final AbConfigStore instance = new AbConfigStore();

    private volatile AbTestManager.AbResult latest;

    public static AbConfigStore getInstance() {
        return instance;
    }

    public void applyConfig(JSONObject domainConfig, JSONObject experimentConfig, String summary) {
        latest = new AbTestManager.AbResult(domainConfig, experimentConfig, summary);
        Log.i("AB_LocalAB", "applyConfig: " + summary);
    }

    // null until the first applyConfig.
    public AbTestManager.AbResult getLatest() {
        return latest;
    }
}
