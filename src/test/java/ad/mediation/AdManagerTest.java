/*
 * Tests AdManager's mediation rules under Robolectric: config parsing and session pruning, no-fill
 * blocking and retries, price-ordered shows with fallback, revenue bookkeeping, banner placement
 * and refresh, and session eCPM segments. setUp builds an activity, initializes the PrefsStore and
 * DeviceInfo statics, and empties each type's static adapter list. Each test then registers
 * AdServer creatives, calls init with a config, and advances the paused main looper with idle(ms).
 * callback records events together with their segment string, so the expected lists also check
 * segment targeting.
 */
package ad.mediation;

import static network.AdNetworkContext.BANNER;
import static network.AdNetworkContext.INTERSTITIAL;
import static network.AdNetworkContext.REWARDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.applovin.mediation.MaxSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import network.AdNetworkContext;
import storage.PrefsStore;
import util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Entries keep the segments argument, which prints as "null" for an unsegmented adapter, e.g.
     * "loaded ok null".
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    private final AdTypeCallback callback = new AdTypeCallback() {
        public void onAdLoadStarted(String unit, String platform, String segments) {
            events.add("start " + unit + " " + segments);
        }

        public void onAdLoaded(String unit, String platform, String network, String segments) {
            events.add("loaded " + unit + " " + segments);
        }

        public void onAdLoadFailed(String unit, String platform, int code, String msg, String segments) {
            events.add("failed " + unit + " " + code);
        }

        public void onAdShown(String unit, String platform, String network, String segments) {
            events.add("shown " + unit + " " + network + " " + segments);
        }

        public void onAdShowFailed(String unit, String platform, String msg, String network, String segments, boolean fallback) {
            events.add("showFailed " + unit + " " + fallback);
        }

        public void onAdClicked(String unit, String platform, String network, String segments) {
            events.add("clicked " + unit);
        }

        public void onAdClosed(boolean rewarded, String platform, String unit, String network, String segments) {
            events.add("closed " + unit + " " + rewarded);
        }

        public void onAdRevenuePaid(double price, String unit, String platform, String currency, String network, String segments) {
            events.add("revenue " + unit + " " + price + " " + segments);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefsStore.init(activity);
        DeviceInfo.init(activity);
        for (AdNetworkContext type : AdNetworkContext.values()) {
            AdManager.getAds(type).clear();
        }
    }

    private Set<String> init(String config) throws Exception {
        // Returns the set of platforms the config needs, which the first test compares.
        return AdManager.initialize(activity, new JSONObject(config), callback, callback, callback);
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock by ms and runs what falls due; idle(0) only runs
        // what is already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static View content(Dialog dialog) {
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void initializeBuildsAdaptersAndPrunesOldSessions() throws Exception {
        // Sets session 4 as current, with counters for sessions 3 and 4, so the pruning can be
        // seen.
        PrefsStore.instance.putInt("ivy_session_count", 4);
        PrefsStore.instance.putInt("ivy_session_3_counter_interstitial", 1);
        PrefsStore.instance.putInt("ivy_session_4_counter_interstitial", 1);
        // keepEcpmSessions 1 keeps one session before the new one; the inter list holds one valid
        // entry, one unknown platform and one entry with no adUnit.
        Set<String> platforms = init("{keepEcpmSessions: 1,"
                + " banner: [{platform: 'max', adUnit: 'b', amazonSlotId: 'slot'}],"
                + " inter: [{platform: 'max', adUnit: 'i'}, {platform: 'nope', adUnit: 'x'}, {platform: 'max'}],"
                + " reward: [{platform: 'admob', adUnit: 'r'}]}");

        // "aps" is included because the MAX banner names an amazonSlotId.
        assertEquals(new HashSet<>(Arrays.asList("max", "aps", "admob")), platforms);
        // Only 'i' is built; the unknown platform and the entry without adUnit are skipped.
        assertEquals(1, AdManager.getAds(INTERSTITIAL).size());
        assertTrue(AdManager.getAds(REWARDED).get(0) instanceof RewardedAdapter);
        // A MAX banner with an Amazon slot is still built as AppLovinBannerAdapter.
        assertTrue(AdManager.getAds(BANNER).get(0) instanceof AppLovinBannerAdapter);
        // Session 5 starts and keeps one earlier session, 4.
        assertEquals(5, PrefsStore.instance.getInt("ivy_session_count", 0));
        assertFalse(PrefsStore.instance.contains("ivy_session_3_counter_interstitial"));
        assertTrue(PrefsStore.instance.contains("ivy_session_4_counter_interstitial"));
    }

    @Test
    public void loadReportsAndBlocksNofill() throws Exception {
        AdServer.register("ok", new AdServer.Creative("interstitial", 0.002, "net"));
        // nf is never registered, so MAX reports 204 for it; maxNofillCount 2 blocks it at the
        // second no-fill, and blockDuration 1 gives the block that the end of the test waits out.
        init("{inter: [{platform: 'max', adUnit: 'ok'}, {platform: 'max', adUnit: 'nf', maxNofillCount: 2, blockDuration: 1}]}");
        // A platform argument that no entry uses, "admob" here against MAX units, starts no load.
        AdManager.loadAds(INTERSTITIAL, "admob");
        assertTrue(events.isEmpty());

        AdManager.loadAds(INTERSTITIAL, null);
        idle(0);
        // Both loads start before either settles, and the results then arrive in config order.
        assertEquals(Arrays.asList("start ok null", "start nf null", "loaded ok null", "failed nf 204"), events);
        AdAdapter nofill = AdManager.getAds(INTERSTITIAL).get(1);
        // The delay is in seconds: 1 here matches the idle(1000) that runs the retry.
        assertEquals(1, nofill.getRetryDelay());

        // The retry after 1 s fails again and reaches the limit: the next retry, 2 s later, is blocked.
        events.clear();
        idle(1000);
        idle(2000);
        // No "start nf" comes before the -1, so a blocked unit fails without asking the server.
        assertEquals(Arrays.asList("start nf null", "failed nf 204", "failed nf -1"), events);
        assertTrue(nofill.isBlocked());

        // Once the block minute is over (it counts wall-clock time), the next retry loads the unit.
        AdServer.register("nf", new AdServer.Creative("interstitial", 0.001, "net"));
        // Shifting the start 61 s into the past ages the block without touching the looper clock;
        // idle(4000) then reaches the next retry.
        nofill.blockStartTime -= 61_000;
        idle(4000);
        assertTrue(events.contains("loaded nf null"));
    }

    @Test
    public void showPicksHighestPriceAndFallsBack() throws Exception {
        AdServer.register("low", new AdServer.Creative("interstitial", 0.001, "lowNet"));
        AdServer.register("high", new AdServer.Creative("interstitial", 0.003, "highNet"));
        AdServer.register("rw", new AdServer.Creative("rewarded", 0.002, "rwNet"));
        init("{inter: [{platform: 'max', adUnit: 'low'}, {platform: 'max', adUnit: 'high'}],"
                + " reward: [{platform: 'max', adUnit: 'rw'}]}");
        AdManager.loadAds(INTERSTITIAL, null);
        AdManager.loadAds(REWARDED, null);
        idle(0);
        events.clear();

        AdManager.showAd(INTERSTITIAL);
        idle(0);
        // high shows first because of its price, 0.003 against 0.001, though it is second in the
        // config.
        assertTrue(events.contains("shown high highNet null"));
        // A show error within 5 s shows the next ready ad instead.
        AdAdapter high = AdManager.getAds(INTERSTITIAL).get(1);
        // Passes a show error for high straight to AdManager's show listener, as an adapter would.
        AdManager.getShowListener().onShowError(high, 1, "broken");
        idle(0);
        assertTrue(events.contains("showFailed high true"));
        assertTrue(events.contains("shown low lowNet null"));

        events.clear();
        AdManager.showAd(REWARDED);
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        content(dialog).performClick();
        dialog.dismiss();
        idle(0);
        assertTrue(events.containsAll(Arrays.asList("shown rw rwNet null", "clicked rw", "closed rw true")));

        // Later than 5 s after the last show, an error is only reported.
        idle(6000);
        AdManager.getShowListener().onShowError(high, 1, "broken");
        // Only the failure is expected here, with fallback false.
        assertTrue(events.contains("showFailed high false"));
    }

    @Test
    public void revenueRecordsSessionEcpmAndAdValue() throws Exception {
        AdServer.register("rev", new AdServer.Creative("interstitial", 0.004, "net"));
        init("{inter: [{platform: 'max', adUnit: 'rev'}]}");
        // Read after init, which has started the session that the revenue is booked under.
        int session = PrefsStore.instance.getInt("ivy_session_count", 0);
        AdManager.loadAds(INTERSTITIAL, null);
        idle(0);
        // MAX interstitials record their value at load, per thousand.
        assertEquals(4.0, AdValueTracker.getInstance().getAdValue(), 1e-9);

        AdManager.showAd(INTERSTITIAL);
        idle(0);
        assertTrue(events.contains("revenue rev 0.004 null"));
        // The session eCPM is also stored per thousand, 0.004 * 1000 = 4.0, under a key built from
        // the session number and the type key.
        assertEquals(4.0f, PrefsStore.instance.getFloat("ivy_session_" + session + "_ecpm_interstitial", 0), 1e-6);
        // One show this session gives an interstitial impression counter of 1.
        assertEquals(1, PrefsStore.instance.getInt("ivy_session_" + session + "_counter_interstitial", 0));
    }

    @Test
    public void bannerShowsAtPositionWhenLoadedAndKeepsRefreshInterval() throws Exception {
        AdServer.register("bn", new AdServer.Creative("banner", 0.001, "net"));
        init("{banner: [{platform: 'max', adUnit: 'bn', refreshSeconds: 30}]}");
        AdAdapter banner = AdManager.getAds(BANNER).get(0);

        // Requested before any load; the banner is placed once it loads.
        AdManager.showBanner(3);
        // Not yet attached, because no banner was ready when showBanner ran.
        assertNull(banner.getView().getParent());
        AdManager.loadAds(BANNER, null);
        idle(0);
        FrameLayout container = (FrameLayout) banner.getView().getParent();
        // Position 3 means top centre; position 0, used below, means bottom centre.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getView().getVisibility());

        AdManager.hideBanner();
        // hideBanner detaches the view and also sets it GONE.
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, banner.getView().getVisibility());

        // Within the 30 s refresh interval no new banner shows; after it, one shows at the bottom.
        AdManager.showBanner(0);
        // The refresh interval runs on the clock that idle advances, so idle(30_000) is enough to
        // pass it.
        assertEquals(0, container.getChildCount());
        idle(30_000);
        AdManager.showBanner(0);
        assertEquals(banner.getView(), container.getChildAt(0));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
    }

    @Test
    public void sessionEcpmTargetingSegmentsTheAdapter() throws Exception {
        // Session 2 is current before init, which starts session 3 and keeps the two before it, 1
        // and 2.
        PrefsStore.instance.putInt("ivy_session_count", 2);
        PrefsStore.instance.putFloat("ivy_session_1_ecpm_interstitial", 1.2f, 0);
        PrefsStore.instance.putInt("ivy_session_1_counter_interstitial", 2);
        PrefsStore.instance.putFloat("ivy_session_2_ecpm_interstitial", 0.9f, 0);
        PrefsStore.instance.putInt("ivy_session_2_counter_interstitial", 1);
        AdServer.register("seg", new AdServer.Creative("interstitial", 0.001, "net"));
        // The average divides the summed eCPM by the summed impression counters, 2 + 1, not by the
        // number of sessions; tag 7 becomes the segment key and the chosen index its value.
        init("{keepEcpmSessions: 2, inter: [{platform: 'max', adUnit: 'seg',"
                + " sessionEcpmTargeting: {lastNSession: 2, tag: 7, ecpm: [0.5, 1.0], index: [10, 20]}}]}");

        // (1.2 + 0.9) / 3 = 0.7 lies under the second threshold, so index 20.
        MaxSegment segment = SegmentStore.segments.get(SegmentStore.segments.size() - 1);
        assertEquals(7, segment.getKey());
        assertEquals(Arrays.asList(20), segment.getValues());
        AdManager.loadAds(INTERSTITIAL, null);
        idle(0);
        // The segment reaches the load callbacks as "key:value", here 7:20.
        assertEquals(Arrays.asList("start seg 7:20", "loaded seg 7:20"), events);

        // Without thresholds or indexes the entry is still built, with no segment.
        AdManager.getAds(INTERSTITIAL).clear();
        init("{keepEcpmSessions: 2, inter: [{platform: 'max', adUnit: 'a',"
                + " sessionEcpmTargeting: {lastNSession: 2, index: [10]}},"
                + " {platform: 'max', adUnit: 'b', sessionEcpmTargeting: {lastNSession: 2, ecpm: [0.5, 1.0]}}]}");
        // Index 1 is b, which has thresholds but no index list.
        assertEquals(2, AdManager.getAds(INTERSTITIAL).size());
        assertNull(AdManager.getAds(INTERSTITIAL).get(1).segmentIds);
    }
}
