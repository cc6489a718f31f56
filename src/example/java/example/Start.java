/*
 * Runs two Robolectric tests that print what the ad code does when an app drives it. The first
 * registers a native creative with AdServer, starts AdActivity with intent extras naming that
 * placement, and prints the ad container's view tree before and after the main looper is idled.
 * The second initializes the stores and the MSP bridge, gives AdManager a waterfall config per ad
 * type, loads every type, shows and closes the full-screen ads, shows and hides a banner, then
 * runs the A/B test and the rule engine. Each step that loads or shows is followed by idling the
 * main looper, so that posted work has run before the next step reads its result.
 */
package example;

import ad.mediation.AdManager;
import ad.mediation.AdNetworkBridge;
import ad.mediation.AdTypeCallback;
import ad.mediation.MspSdkAdapter;
import ad.mediation.RuleEngine;

import adserver.AdServer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.abtest.AbConfigStore;
import app.abtest.AbTestManager;

import com.almevia.msp.debug.AdActivity;

import network.AdNetworkContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import storage.PrefsStore;
import util.DeviceInfo;

/**
 * README's start: Robolectric, the Android host here, starts AdActivity, then runs the SDK's
 * example as an app calls it. Everything it prints is what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void adActivity() {
        System.out.println("== AdActivity ==");
        // The creative is registered under the same id the intent passes as key_placement_id; the
        // last texts argument is left null.
        AdServer.register("demo-native", new AdServer.Creative("native", 0.0025, "Nova")
                .texts("Summer sale", "Everything half price this week.", "Demo Store", "Shop now", null));
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName("ai.themsp.mspcore", AdActivity.class.getName())
                .putExtra("key_network", "Nova")
                .putExtra("key_creative_type", "Native")
                .putExtra("key_layout", "vertical")
                .putExtra("key_high_engagement", "yes")
                .putExtra("key_placement_id", "demo-native");
        // Only create has run here, so the first print shows the container as it stands before
        // start, resume and the looper idle.
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).create();
        ViewGroup container = controller.get().findViewById(ai.themsp.mspcore.R.id.ad_container);
        System.out.println("while loading:");
        print(container, "  ");
        controller.start().resume().visible();
        // Idling runs what was posted to the main looper during start and resume, so the second
        // print shows the container after that work.
        ShadowLooper.idleMainLooper();
        System.out.println("once loaded:");
        print(container, "  ");
    }

    @Test
    public void sdkExample() throws Exception {
        System.out.println("== SDK example ==");
        // setup takes the plain Activity through its lifecycle to resumed; PrefsStore and
        // DeviceInfo are initialized with it before any ad call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefsStore.init(activity);
        DeviceInfo.init(activity);

        // The stand-in ad server's creatives: price in USD per impression.
        AdServer.register("demo-max-inter", new AdServer.Creative("interstitial", 0.004, "Mintegral"));
        AdServer.register("demo-admob-inter", new AdServer.Creative("interstitial", 0.003, "AdMob"));
        AdServer.register("demo-msp-inter", new AdServer.Creative("interstitial", 0.0025, "Nova"));
        AdServer.register("demo-admob-reward", new AdServer.Creative("rewarded", 0.01, "AdMob"));
        AdServer.register("demo-max-banner", new AdServer.Creative("banner", 0.0008, "AppLovin"));

        // The bridge is initialized before AdManager, and the looper is idled so its start
        // callback has printed before the waterfalls are configured.
        AdNetworkBridge msp = new MspSdkAdapter();
        msp.initialize(activity, new JSONObject("{apiKey: 'demo-key', orgId: 1, appId: 2}"), true,
                (event, json) -> System.out.println("MSP started: " + json));
        idle();

        // Each adUnit names a creative registered above, except demo-yandex-reward, which has
        // none; inter lists three platforms in order, reward two and banner one with
        // refreshSeconds 30.
        JSONObject config = new JSONObject("{keepEcpmSessions: 2,"
                + " inter: [{platform: 'max', adUnit: 'demo-max-inter'}, {platform: 'admob', adUnit: 'demo-admob-inter'},"
                + "   {platform: 'msp', adUnit: 'demo-msp-inter'}],"
                + " reward: [{platform: 'admob', adUnit: 'demo-admob-reward'}, {platform: 'yandex', adUnit: 'demo-yandex-reward'}],"
                + " banner: [{platform: 'max', adUnit: 'demo-max-banner', refreshSeconds: 30}]}");
        // Each ad type gets its own printer, so every printed event line starts with the type it
        // belongs to.
        System.out.println("platforms: " + AdManager.initialize(activity, config,
                printer("banner"), printer("inter"), printer("reward")));

        for (AdNetworkContext type : AdNetworkContext.values()) {
            // Every AdNetworkContext value is loaded once, with null as the second argument; the
            // idle after the loop lets the loads report before any show.
            AdManager.loadAds(type, null);
        }
        idle();

        System.out.println("-- showAd(INTERSTITIAL), tapped, closed");
        // The show is followed by tapAndClose, which idles first so the ad's dialog exists before
        // it is looked up.
        AdManager.showAd(AdNetworkContext.INTERSTITIAL);
        tapAndClose();
        System.out.println("-- showAd(REWARDED), watched, closed");
        AdManager.showAd(AdNetworkContext.REWARDED);
        tapAndClose();

        System.out.println("-- showBanner(3)");
        AdManager.showBanner(3);
        idle();
        // The banner list has a single max entry, so index 0 is that adapter and getView returns
        // the view showBanner made visible.
        View banner = AdManager.getAds(AdNetworkContext.BANNER).get(0).getView();
        System.out.println("banner on screen:");
        print(banner, "  ");
        AdManager.hideBanner();
        // hideBanner is checked only through the view's visibility: GONE prints "hidden", anything
        // else "visible".
        System.out.println("-- hideBanner: " + (banner.getVisibility() == View.GONE ? "hidden" : "visible"));

        System.out.println("-- AbTestManager.initAbTest");
        AbTestManager.initAbTest(activity);
        // initAbTest leaves its result in AbConfigStore, which is read back here through
        // getLatest.
        AbTestManager.AbResult ab = AbConfigStore.getInstance().getLatest();
        System.out.println("summary: " + ab.summary);
        System.out.println("domain config: " + ab.domainConfig);
        System.out.println("experiment config: " + ab.experimentConfig);

        System.out.println("-- RuleEngine.resolveVariant");
        // Two rules: exp_all with priority 2, an empty condition and bx_a and bx_b split 0.5 to
        // 0.5, and exp_rich with priority 1 conditioned on ad_value; resolveVariant runs twice so
        // the output shows whether the pick repeats.
        JSONObject rules = new JSONObject("{rules: ["
                + " {priority: 2, expName: 'exp_all', bx: ['bx_a', 'bx_b'], ratio: [0.5, 0.5], condition: [[]]},"
                + " {priority: 1, expName: 'exp_rich', bx: 'bx_rich', condition: [[{key: 'ad_value', include: [50, -1]}]]}]}");
        System.out.println("variant: " + RuleEngine.resolveVariant(rules));
        System.out.println("again: " + RuleEngine.resolveVariant(rules));
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    // What a person does with a full-screen ad: taps it once, then closes it.
    private static void tapAndClose() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
        idle();
    }

    /**
     * Prints the tree depth first, one line per view, indenting each level two more spaces than
     * its parent.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + describe(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String describe(View view) {
        // For example, a hidden TextView with id title and text Hi prints as TextView #title "Hi"
        // (hidden); INVISIBLE and GONE both count as hidden.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String gone = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        return view.getClass().getSimpleName() + id + text + gone;
    }

    /**
     * Each callback prints one line prefixed with the type; the segment ids are never printed, and
     * a show failure prints only the unit, message and fallback flag.
     */
    private static AdTypeCallback printer(String type) {
        return new AdTypeCallback() {
            public void onAdLoadStarted(String unit, String platform, String segments) {
                System.out.println(type + " load started: " + unit + " (" + platform + ")");
            }

            public void onAdLoaded(String unit, String platform, String network, String segments) {
                System.out.println(type + " loaded: " + unit + " (" + platform + ", " + network + ")");
            }

            public void onAdLoadFailed(String unit, String platform, int code, String message, String segments) {
                System.out.println(type + " load failed: " + unit + " (" + platform + ") " + code + " " + message);
            }

            public void onAdShown(String unit, String platform, String network, String segments) {
                System.out.println(type + " shown: " + unit + " (" + platform + ", " + network + ")");
            }

            public void onAdShowFailed(String unit, String platform, String message, String network,
                                       String segments, boolean fallback) {
                System.out.println(type + " show failed: " + unit + " " + message + ", fallback " + fallback);
            }

            public void onAdClicked(String unit, String platform, String network, String segments) {
                System.out.println(type + " clicked: " + unit);
            }

            public void onAdClosed(boolean rewarded, String platform, String unit, String network, String segments) {
                System.out.println(type + " closed: " + unit + ", rewarded " + rewarded);
            }

            public void onAdRevenuePaid(double price, String unit, String platform, String currency,
                                        String network, String segments) {
                System.out.println(type + " revenue: " + unit + " " + price + " " + currency + " (" + network + ")");
            }
        };
    }
}
