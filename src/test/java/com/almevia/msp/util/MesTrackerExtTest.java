/*
 * Tests MesTrackerExt, which builds MES events from an ad request, an optional bid response and an
 * ad, and hands them to MesTracker. The tracker keeps every event in a list, so each check reads
 * the newest one through last(). Some events arrive indirectly, through MSPManager.notifyLoss or
 * the ad's own hide and report methods. The tests trace where each event field comes from, which
 * switches or missing inputs drop an event, and how the SDK-init event reads device state set
 * through Robolectric shadows.
 */
package com.almevia.msp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.View;

import adserver.AdServer;
import bidding.BidResponse;
import com.almevia.mes.android.MesTracker;
import com.almevia.mes.android.data.*;
import com.almevia.mes.protos.ErrorCode;
import com.almevia.msp.MSPManager;
import com.almevia.msp.api.*;
import com.almevia.msp.auction.AdConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MesTrackerExtTest {
    private final MesTrackerExt ext = MesTrackerExt.INSTANCE;
    private final MesTracker tracker = MesTracker.INSTANCE;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The tracker, AdConfigManager and MSPManager are singletons that outlive a test, and the
     * second test turns both switches off. Each test therefore starts with an empty list, both
     * switches on and a known MSP user id.
     */
    @Before
    public void setUp() {
        tracker.getEvents().clear();
        AdConfigManager.INSTANCE.setShouldLogMESEvent(true);
        AdConfigManager.INSTANCE.setShouldLogAdBidLostEvent(true);
        MSPManager.INSTANCE.setMesMspUserId("msp-user");
    }

    /**
     * Every request is a BANNER for placement "place", and the builder copies both maps with
     * putAll.
     */
    private static AdRequest request(Map<String, ?> custom, Map<String, ?> test) {
        return new AdRequest.Builder(AdFormat.BANNER).setPlacement("place").setCustomParams(custom).setTestParams(test).build();
    }

    /**
     * Throws when nothing was tracked, so each call relies on the step before it having sent an
     * event.
     */
    private Object last() {
        return tracker.getEvents().get(tracker.getEvents().size() - 1);
    }

    /**
     * Reparses the bid from its toString, so these checks rely on that string being JSON.
     */
    private static JSONObject bid(MesAdResponse response) throws Exception {
        return new JSONObject(response.getBid().toString());
    }

    @Test
    public void eventsCarryRequestBidAndAd() throws Exception {
        // org.json accepts the unquoted keys and single quotes. The request built below picks up
        // the first bid's id and the analytics buckets and country.
        BidResponse won = new BidResponse(new JSONObject("{id:'resp',seatbid:[{bid:[{id:'bid-1',price:3.5}]}],"
                + "ext:{analytics:{g:{buckets:['b1','b2'],country:'DEU'}}}}"));
        // Position "x" is not a number and comes out as 0. User_id 42 is not a string, so the MSP
        // user id "msp-user" is used in its place. The string forms "3" and "u9" below are used as
        // given.
        AdRequest plain = request(Map.of("position", "x", "user_id", 42), Map.of());
        NativeAd nativeAd = new NativeAd(plain, new AdServer.Creative("native", 0.002, "net").texts("Title", "Body", "Adv", "Go", "icon"));
        // This ad-info entry wins over the request's placement for adnetworkPlacementId.
        nativeAd.getAdInfo().put("adnetwork_placement_id", "net-place");
        ext.trackAdClick(tracker, plain, won, nativeAd);
        MesAdClickEvent click = (MesAdClickEvent) last();
        MesAdRequest r = click.getRequest();
        assertEquals("bid-1", r.getOrtbRequest().getRequestId());
        assertEquals("DEU", r.getOrtbRequest().ortbRequest().device().getCountry());
        assertEquals(List.of("b1", "b2"), r.getExt().getBids());
        assertEquals(0, r.getExt().getPosition());
        assertEquals("msp-user", r.getExt().getUserId());
        assertEquals("net-place", r.getExt().getAdnetworkPlacementId());
        // withAuction is true because a bid response was passed, and withTest is false because the
        // test params are empty.
        assertTrue(r.getWithAuction());
        assertFalse(r.getWithTest());
        assertEquals(MesAdType.AD_TYPE_NATIVE, click.getResponse().getCreativeType());
        assertEquals("Title", click.getResponse().getTitle());
        assertEquals("bid-1", click.getResponse().getBid().id());

        // A lost MSP ad: no bid response, so the caller's id (the winning creative) and a placeholder bid.
        AdRequest custom = request(Map.of("position", "3", "user_id", "u9", "ad_slot_id", "slot"), Map.of("debug", true));
        BannerAdView banner = new BannerAdView(custom, new AdServer.Creative("banner", 0.004, "bnet"), new View(context));
        // notifyLoss forwards only BaseMSPAd instances, with no bid response, and passes the price
        // and creative id through unchanged.
        MSPManager.INSTANCE.notifyLoss("max", 2.5f, "crid-7", banner);
        MesAdBidLostEvent lost = (MesAdBidLostEvent) last();
        r = lost.getRequest();
        assertEquals("crid-7", r.getOrtbRequest().getRequestId());
        assertNull(r.getOrtbRequest().ortbRequest().device().getCountry());
        assertEquals(List.of(), r.getExt().getBids());
        assertEquals(3, r.getExt().getPosition());
        assertEquals("u9", r.getExt().getUserId());
        assertEquals("slot", r.getExt().getAdSlotId());
        assertFalse(r.getWithAuction());
        assertTrue(r.getWithTest());
        assertEquals("max", lost.getWinningBidder());
        assertEquals(2.5f, lost.getWinningBidPrice(), 0f);
        // A banner creative maps to AD_TYPE_DISPLAY, and with no texts set the title stays null.
        assertEquals(MesAdType.AD_TYPE_DISPLAY, lost.getResponse().getCreativeType());
        assertNull(lost.getResponse().getTitle());
        JSONObject placeholder = bid(lost.getResponse());
        // The placeholder price is the creative's per-impression price per thousand: 0.004 times
        // 1000 is 4.0.
        assertEquals(4.0, placeholder.getDouble("price"), 1e-9);
        // adaptercode matches the creative's network, and removing client_bidder below drops it,
        // so it comes from that ad-info entry.
        assertEquals("bnet", placeholder.getJSONObject("ext").getJSONObject("prebid").getJSONObject("meta").getString("adaptercode"));

        // Hidden by the user: no id at all, so the request's uuid; no client_bidder, no adapter code.
        banner.getAdInfo().remove("client_bidder");
        banner.sendHideAdEvent("boring");
        MesAdHideEvent hide = (MesAdHideEvent) last();
        assertEquals(custom.getUuid(), hide.getRequest().getOrtbRequest().getRequestId());
        assertEquals("boring", hide.getWhy());
        assertFalse(bid(hide.getResponse()).getJSONObject("ext").getJSONObject("prebid").getJSONObject("meta").has("adaptercode"));

        // No ad yet: the network placement falls back to the request's.
        ext.trackAdRequest(tracker, plain, null);
        assertEquals("place", ((MesAdRequestEvent) last()).getRequest().getExt().getAdnetworkPlacementId());

        // Another kind of ad, its price not a Double.
        MSPAd other = new MSPAd() {
            public Map<String, Object> getAdInfo() { return new HashMap<>(Map.of("price", 1.5f)); }
            public void sendHideAdEvent(String reason) { }
            public void sendReportAdEvent(String reason, String description) { }
        };
        ext.trackAdImpression(tracker, plain, null, other);
        MesAdImpressionEvent impression = (MesAdImpressionEvent) last();
        // An ad of no known kind gets AD_TYPE_UNSPECIFIED, and its Float price 1.5f ends up as 0.0
        // in the bid.
        assertEquals(MesAdType.AD_TYPE_UNSPECIFIED, impression.getResponse().getCreativeType());
        assertEquals(0.0, bid(impression.getResponse()).getDouble("price"), 0);
    }

    @Test
    public void switchesAndMissingRequestDropEvents() {
        AdRequest req = request(Map.of(), Map.of());
        NativeAd ad = new NativeAd(req, new AdServer.Creative("native", 0.001, "net"));
        // With the MES switch off, the four load-path events are dropped: request, response, load
        // and get.
        AdConfigManager.INSTANCE.setShouldLogMESEvent(false);
        ext.trackAdRequest(tracker, req, null);
        ext.trackAdResponse(tracker, req, null, ad, 10, ErrorCode.NO_ERROR, null);
        ext.trackLoadAd(tracker, req, null, ad, 10, ErrorCode.NO_ERROR, false, null);
        ext.trackGetAd(tracker, req, null, ad, ErrorCode.NO_ERROR, null);
        assertTrue(tracker.getEvents().isEmpty());
        // Click, hide, bid loss and report ignore that switch, which is why four events are
        // counted next.
        ext.trackAdClick(tracker, req, null, ad);
        ad.sendHideAdEvent("why");
        MSPManager.INSTANCE.notifyLoss("max", 1f, "c", ad);
        ad.sendReportAdEvent("bad", "details");
        assertEquals(4, tracker.getEvents().size());
        assertEquals("details", ((MesAdReportEvent) last()).getDetails());

        AdConfigManager.INSTANCE.setShouldLogMESEvent(true);
        // With MES back on and only the bid-lost switch off, notifyLoss now tracks nothing. The
        // next three calls pass a null request and are dropped for that, so the count stays at
        // four.
        AdConfigManager.INSTANCE.setShouldLogAdBidLostEvent(false);
        MSPManager.INSTANCE.notifyLoss("max", 1f, "c", ad);
        ext.trackAdHide(tracker, null, null, ad, "why", null, null);
        ext.trackAdReport(tracker, null, null, ad, "bad", null, null, null);
        ext.trackGetAd(tracker, null, null, ad, ErrorCode.NO_FILL, null);
        assertEquals(4, tracker.getEvents().size());
        // A failed load with no ad is still tracked, with a null response.
        ext.trackLoadAd(tracker, req, null, null, 5, ErrorCode.NO_FILL, false, "none");
        assertNull(((MesLoadAdEvent) last()).getResponse());
    }

    @Test
    public void sdkInitReadsTheDevice() {
        // The ActivityManager shadow returns this MemoryInfo, whose availMem becomes
        // deviceFreeMemory.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        RuntimeEnvironment.setFontScale(1.3f);
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep Tokyo
        // out of later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Each setting runs once on and once off, so every flag is seen both ways rather than
            // passing on a default.
            for (boolean on : new boolean[] {true, false}) {
                // A sticky broadcast stays available after sending, so battery state can be read
                // from it. Level 30 of scale 200 gives 15, CHARGING gives true and DISCHARGING
                // false.
                context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                        .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS,
                                on ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
                shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(on);
                // RESTRICT_BACKGROUND_STATUS_ENABLED reads as low-data mode, and WHITELISTED as
                // not.
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setRestrictBackgroundStatus(on
                        ? ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED : ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
                ext.trackSdkInit(tracker, "org", "app", 10, 20, Map.of("max", 5), "msp", context, "ad-id", "ppid",
                        new SdkSignal(), new DeviceSignal(), new AppSignal());
                MesSdkInitEvent init = (MesSdkInitEvent) last();
                assertEquals(15, init.getBatteryLevel());
                assertEquals(on, init.getBatteryCharging());
                assertEquals(1.3f, init.getFontScale(), 1e-6);
                assertEquals("Asia/Tokyo", init.getTimeZone());
                assertEquals(123456789L, init.getDeviceFreeMemory());
                assertEquals(on, init.getLowPowerMode());
                assertEquals(on, init.getLowDataMode());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
