/*
 * Runs the mediation layer end to end under Robolectric, with MSP ad units backed by creatives
 * registered in AdServer. Every AdTypeCallback call is recorded as a string through a dynamic
 * proxy. The test loads interstitials and a banner, checks loads and the no-fill limit, shows an
 * interstitial and taps it, then shows and hides the banner. Main-looper work runs only when
 * idle() is called, so each step's assertions come after an idle.
 */
package ad.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import adserver.AdServer;
import network.AdNetworkContext;
import storage.PrefsStore;
import util.DeviceInfo;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MspAdaptersTest {
    /**
     * Each entry is a callback method's name followed by Arrays.toString of its arguments, so
     * assertions compare exact strings such as "onAdLoaded[mi-hi, msp, Nova, null]".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The handler records the call and returns null on both branches of the ternary, which fits
     * the void callback methods.
     */
    private final AdTypeCallback callback = (AdTypeCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{AdTypeCallback.class}, (p, m, a) -> events.add(m.getName() + Arrays.toString(a)) ? null : null);

    /**
     * Runs every task posted to the main looper, where the adapters deliver their results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialAndBanner() throws Exception {
        // PrefsStore and DeviceInfo are set up before AdManager.initialize so the mediation code
        // finds them ready.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefsStore.init(activity);
        DeviceInfo.init(activity);
        // Past any banner refresh interval left by earlier tests.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // mi-no is never registered, so its load has no winning bid.
        AdServer.register("mi-hi", new AdServer.Creative("interstitial", 0.5, "Nova"));
        AdServer.register("mi-lo", new AdServer.Creative("interstitial", 0.25, "Vungle"));
        AdServer.register("msp-b", new AdServer.Creative("banner", 0.3, "Nova"));
        // The config lists three interstitial units and one banner unit; only mi-no carries
        // maxNofillCount.
        AdManager.initialize(activity, new JSONObject("{inter: [{platform: msp, adUnit: mi-hi},"
                + "{platform: msp, adUnit: mi-lo}, {platform: msp, adUnit: mi-no, maxNofillCount: 1}],"
                + "banner: [{platform: msp, adUnit: msp-b}]}"), callback, callback, callback);
        // Loads are queued here and complete on the main looper, so nothing is reported until
        // idle().
        AdManager.loadAds(AdNetworkContext.INTERSTITIAL, "msp");
        AdManager.loadAds(AdNetworkContext.BANNER, "msp");
        idle();
        assertTrue(events.contains("onAdLoaded[mi-hi, msp, Nova, null]"));
        assertTrue(events.contains("onAdLoaded[mi-lo, msp, Vungle, null]"));
        assertTrue(events.contains("onAdLoadFailed[mi-no, msp, 0, No winning bid for placement mi-no, null]"));
        // "No winning" is a no-fill: with maxNofillCount 1 the next load is blocked.
        AdManager.loadAds(AdNetworkContext.INTERSTITIAL, "msp");
        // This failure is reported without an idle(), so the block is applied when loadAds is
        // called.
        assertTrue(events.contains("onAdLoadFailed[mi-no, msp, -1, blocked by nofill limit, null]"));

        events.clear();
        // The ad shown is mi-hi, the 0.5 creative, and not mi-lo; the loss notice for Nova is
        // logged while it is shown.
        AdManager.showAd(AdNetworkContext.INTERSTITIAL);
        idle();
        assertTrue(ShadowLog.getLogsForTag("MSP").stream().anyMatch(l -> l.msg.startsWith("notifyLoss: Nova won at 500.0")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
        idle();
        // Revenue 0.5 in USD is reported between the show and the click, and the close reports
        // false.
        assertEquals(Arrays.asList("onAdShown[mi-hi, msp, Nova, null]",
                "onAdRevenuePaid[0.5, mi-hi, msp, USD, Nova, null]", "onAdClicked[mi-hi, msp, Nova, null]",
                "onAdClosed[false, msp, mi-hi, Nova, null]"), events);

        events.clear();
        AdManager.showBanner(3);
        idle();
        // The banner view comes from the loaded ad whose unit is msp-b, so the check does not
        // depend on list order.
        View banner = AdManager.getAds(AdNetworkContext.BANNER).stream()
                .filter(ad -> ad.getAdUnitId().equals("msp-b")).findFirst().get().getView();
        assertTrue(banner.isShown());
        // After showBanner only a revenue event is recorded for the banner.
        assertEquals(Arrays.asList("onAdRevenuePaid[0.3, msp-b, msp, USD, Nova, null]"), events);
        AdManager.hideBanner();
        // hideBanner hides the view at once, with no idle needed.
        assertEquals(View.GONE, banner.getVisibility());
    }
}
