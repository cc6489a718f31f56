/*
 * Runs each mediation adapter end to end under Robolectric against AdServer, where a test
 * registers creatives by ad unit. Each case initializes AdManager from a config JSON, drives loads
 * and shows on the paused main looper, and compares the strings that recorder appends to events
 * with the expected sequence. init clears events and every type's adapter list before each
 * configuration. A unit with no creative fails with its platform's no-fill code, and with -1 once
 * it is blocked.
 */
package ad.mediation;

import static network.AdNetworkContext.BANNER;
import static network.AdNetworkContext.INTERSTITIAL;
import static network.AdNetworkContext.REWARDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import adserver.AdServer;

import network.AdNetworkContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storage.PrefsStore;
import util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class AdAdaptersTest {
    private static final String[] PLATFORMS = {"admob", "max", "yandex"};
    /**
     * The no-fill code each platform reports, paired by index with PLATFORMS: admob 3, max 204,
     * yandex 4.
     */
    private static final int[] NO_FILL = {3, 204, 4};

    /**
     * Each entry starts with a verb, so has() can match by prefix; platform and segment arguments
     * are left out.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /**
     * The same callback object is passed for all three ad types, and load starts are not recorded.
     */
    private final AdTypeCallback recorder = new AdTypeCallback() {
        public void onAdLoadStarted(String unit, String platform, String seg) {
        }

        public void onAdLoaded(String unit, String platform, String network, String seg) {
            events.add("loaded " + unit + " " + network);
        }

        public void onAdLoadFailed(String unit, String platform, int code, String msg, String seg) {
            events.add("failed " + unit + " " + code + " " + msg);
        }

        public void onAdShown(String unit, String platform, String network, String seg) {
            events.add("shown " + unit);
        }

        public void onAdShowFailed(String unit, String platform, String msg, String network, String seg, boolean fallback) {
            events.add("showFailed " + unit + " " + fallback);
        }

        public void onAdClicked(String unit, String platform, String network, String seg) {
            events.add("click " + unit);
        }

        public void onAdClosed(boolean rewarded, String platform, String unit, String network, String seg) {
            events.add("closed " + unit + " " + rewarded);
        }

        public void onAdRevenuePaid(double price, String unit, String platform, String currency, String network, String seg) {
            events.add("paid " + unit + " " + price + " " + currency + " " + network);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefsStore.init(activity);
        DeviceInfo.init(activity);
    }

    private void init(String key, JSONObject... ads) throws Exception {
        // The adapter lists are static, so they are emptied first to keep units from an earlier
        // loop pass or test out of this configuration.
        for (AdNetworkContext type : AdNetworkContext.values()) AdManager.getAds(type).clear();
        events.clear();
        AdManager.initialize(activity, new JSONObject().put(key, new JSONArray(Arrays.asList(ads))),
                recorder, recorder, recorder);
    }

    // An ad entry blocked by its first no-fill, with more settings as key, value pairs.
    private static JSONObject ad(String platform, String unit, Object... more) throws Exception {
        // A maxNofillCount of 1 means a single no-fill blocks the unit, which the tests see as -1
        // on the next load.
        JSONObject json = new JSONObject().put("platform", platform).put("adUnit", unit).put("maxNofillCount", 1);
        // Extra settings come in pairs, key then value, e.g. "amazonSlotId", "aps-slot"; an odd
        // count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) json.put((String) more[i], more[i + 1]);
        return json;
    }

    private static void idle() {
        // Runs everything already due on the paused main looper without moving its clock, so retry
        // delays stay pending.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private static boolean logged(String prefix) {
        // Reads Robolectric's captured log for the tag "hoho" and matches messages by prefix.
        return ShadowLog.getLogsForTag("hoho").stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    // Taps the shown full-screen ad, then closes it.
    private static void tapAndClose() {
        // Expects the ad in a dialog whose content's first child takes the click; clicking before
        // dismissing gives the click-then-closed order the tests assert.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
        idle();
    }

    @Test
    public void fullScreenAdsLoadShowAndPayOnEveryNetwork() throws Exception {
        for (int i = 0; i < PLATFORMS.length; i++) {
            for (AdNetworkContext type : new AdNetworkContext[]{INTERSTITIAL, REWARDED}) {
                String p = PLATFORMS[i], unit = p + "-" + type.getKey(), none = unit + "-none";
                // Only unit is registered, so the load of none fails with the platform's no-fill
                // code.
                AdServer.register(unit, new AdServer.Creative(type.getKey(), 0.004, p + "-net"));
                // Interstitials use the config key "inter" and rewarded ads use "reward".
                init(type == INTERSTITIAL ? "inter" : "reward", ad(p, unit), ad(p, none));
                AdManager.loadAds(type, null);
                idle();
                // Yandex names no network before the impression.
                String network = p.equals("yandex") ? "yandex" : p + "-net";
                // The failure is matched up to the code and a trailing space, e.g. "failed
                // yandex-rewarded-none 4 ", so the message text does not matter.
                assertTrue(unit, has("loaded " + unit + " " + network) && has("failed " + none + " " + NO_FILL[i] + " "));
                // The SDK's no-fill counts towards the nofill limit of 1, so the unit is now blocked.
                AdManager.loadAds(type, null);
                // No idle is needed: the blocked unit reports -1 at once.
                assertTrue(unit, has("failed " + none + " -1 "));

                events.clear();
                AdManager.showAd(type);
                idle();
                tapAndClose();
                // Expected order for one show: shown, paid at the creative's 0.004 USD, click,
                // then closed with true only for REWARDED. paid names the creative's network for
                // every platform, Yandex included.
                assertEquals(Arrays.asList("shown " + unit, "paid " + unit + " 0.004 USD " + p + "-net",
                        "click " + unit, "closed " + unit + " " + (type == REWARDED)), events);
            }
        }
    }

    @Test
    public void showFailureFallsBackToTheNextReadyAdOnEveryNetwork() throws Exception {
        for (String p : new String[]{"max", "admob", "yandex", "msp"}) {
            String failing = p + "-fail", next = p + "-next";
            // showError makes AdServer fail this unit's show, and its price of 0.003 against 0.001
            // makes it the first one shown.
            AdServer.register(failing, new AdServer.Creative("interstitial", 0.003, p + "-net")).showError = "broken";
            AdServer.register(next, new AdServer.Creative("interstitial", 0.001, p + "-net"));
            init("inter", ad(p, failing), ad(p, next));
            AdManager.loadAds(INTERSTITIAL, null);
            idle();
            events.clear();
            AdManager.showAd(INTERSTITIAL);
            idle();
            tapAndClose();
            // A single showAd gives the failure with fallback true and then the next unit's full
            // show.
            assertEquals(p, Arrays.asList("showFailed " + failing + " true", "shown " + next,
                    "paid " + next + " 0.001 USD " + p + "-net", "click " + next, "closed " + next + " false"), events);
            // The failed adapter loads again after its retry delay.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(p, has("loaded " + failing));
        }
    }

    @Test
    public void rewardedAdsGrantTheRewardOnlyAfterTheirLength() throws Exception {
        for (String p : PLATFORMS) {
            for (int onScreen : new int[]{5, 20}) {
                String unit = p + "-len-" + onScreen;
                // seconds = 15 sets the creative's length; 5 s on screen should close without the
                // reward and 20 s with it.
                AdServer.register(unit, new AdServer.Creative("rewarded", 0.002, p + "-net")).seconds = 15;
                init("reward", ad(p, unit));
                AdManager.loadAds(REWARDED, null);
                idle();
                AdManager.showAd(REWARDED);
                // Moves the looper clock by onScreen seconds while the ad is open, running
                // anything that falls due in that span.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(onScreen));
                ShadowDialog.getLatestDialog().dismiss();
                idle();
                // The reward is expected exactly when the time on screen exceeds 15 s: false for
                // 5, true for 20.
                assertTrue(unit, has("closed " + unit + " " + (onScreen > 15)));
            }
        }
    }

    @Test
    public void bannersLoadShowClickAndPayOnEveryNetwork() throws Exception {
        // AdManager keeps the last banner show time across tests, but the clock restarts with each
        // test; moving on a day lets showBanner show here whatever ran before.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        for (int i = 0; i < PLATFORMS.length; i++) {
            String p = PLATFORMS[i], unit = p + "-banner", none = unit + "-none";
            AdServer.register(unit, new AdServer.Creative("banner", 0.002, p + "-net"));
            init("banner", ad(p, unit), ad(p, none));
            AdManager.loadAds(BANNER, null);
            idle();
            // AdManager forwards no banner load error or click; it logs them.
            assertTrue(unit, AdManager.hasReadyAd(BANNER) && logged("failed load BANNER " + none + " with " + NO_FILL[i] + " "));
            AdManager.loadAds(BANNER, null);
            assertTrue(unit, logged("failed load BANNER " + none + " with -1 "));

            AdManager.showBanner(0);
            idle();
            // Index 0 is the filled unit, since ad(p, unit) comes first in the config.
            View view = AdManager.getAds(BANNER).get(0).getView();
            assertTrue(unit, view.getParent() != null && view.getVisibility() == View.VISIBLE);
            ((ViewGroup) view).getChildAt(0).performClick();
            assertTrue(unit, has("paid " + unit + " 0.002 USD " + p + "-net"));
            assertTrue(unit, logged("click BANNER " + unit));
            AdManager.hideBanner();
            // hideBanner leaves the view attached but GONE.
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void maxBannerAsksAmazonFirstAndLoadsEitherWay() throws Exception {
        AdServer.register("aps-max1", new AdServer.Creative("banner", 0.001, "AppLovin"));
        AdServer.register("aps-max2", new AdServer.Creative("banner", 0.001, "AppLovin"));
        // aps-slot has a registered creative and aps-slot-none has none, giving one winning and
        // one failed Amazon bid.
        AdServer.register("aps-slot", new AdServer.Creative("banner", 0.003, "APS"));
        init("banner", ad("max", "aps-max1", "amazonSlotId", "aps-slot"),
                ad("max", "aps-max2", "amazonSlotId", "aps-slot-none"));
        AdManager.loadAds(BANNER, null);
        idle();
        // The Amazon bid outbids MAX's own ad in the first; the second loads after the failed bid.
        assertEquals(Arrays.asList("paid aps-max1 0.003 USD APS", "paid aps-max2 0.001 USD AppLovin"), events);
    }

    @Test
    public void rewardedPreloaderServesBufferedAdsThenReportsExhaust() throws Exception {
        AdServer.register("rw-pre", new AdServer.Creative("rewarded", 0.005, "admob-net"));
        // usePreloader with bufferSize 2 makes the adapter hold two loaded ads, so both shows
        // succeed without another load.
        init("reward", ad("admob", "rw-pre", "usePreloader", true, "bufferSize", 2));
        AdManager.loadAds(REWARDED, null);
        idle();
        assertTrue(has("loaded rw-pre"));

        // With the server empty, both buffered ads still show; the last one leaves the preloader dry.
        AdServer.unregister("rw-pre");
        events.clear();
        for (int i = 0; i < 2; i++) {
            AdManager.showAd(REWARDED);
            idle();
            tapAndClose();
        }
        // Both shows close with the reward and pay 0.005, though AdServer no longer knows rw-pre.
        assertEquals(2, events.stream().filter(e -> e.equals("closed rw-pre true")).count());
        assertEquals(2, events.stream().filter(e -> e.equals("paid rw-pre 0.005 USD admob-net")).count());
        // The empty buffer is reported as a load failure with code -2 and message "exhaust".
        assertTrue(has("failed rw-pre -2 exhaust"));
    }
}
