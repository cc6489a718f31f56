/*
 * Checks that the ad config AdActivity puts in a request decodes into a Placement with
 * kotlinx.serialization. Launching the activity for a registered placement makes the request;
 * AdLoader.getAd then returns the ad, whose custom params hold the config JSON. A text missing the
 * bidder list must fail to decode.
 */
package com.almevia.msp.auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import adserver.AdServer;

import com.almevia.msp.api.AdLoader;
import com.almevia.msp.api.BaseMSPAd;
import com.almevia.msp.debug.AdActivity;

import kotlinx.serialization.SerializationException;
import kotlinx.serialization.json.Json;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacementTest {
    /**
     * Decodes with the default Json settings and the generated Placement serializer.
     */
    private static Placement decode(String text) {
        return Json.Default.decodeFromString(Placement.Companion.serializer(), text);
    }

    @Test
    public void adActivityConfigDecodes() {
        AdServer.register("placement-p", new AdServer.Creative("banner", 0.001, "Nova"));
        // Launching with key_placement_id starts the load, and the idle lets it finish before
        // getAd is called.
        Robolectric.buildActivity(AdActivity.class, new Intent().putExtra("key_placement_id", "placement-p")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BaseMSPAd ad = (BaseMSPAd) new AdLoader().getAd("placement-p");
        // The config sits in the request's custom params under "msp_ad_config" as a JSON string.
        Placement placement = decode((String) ad.getRequest().getCustomParams().get("msp_ad_config"));
        // Placement values compare with equals, so the id, timeout and whole bidder list must all
        // match.
        assertEquals(new Placement("demo-android-native-banner-multiformat", 80000, List.of(new BidderInfo("amazon",
                "banner", "<APS_SLOT_UUID> | /<AD_MANAGER_NETWORK_CODE>/aps/amazon-android-article-top"))), placement);
        // A text with only placement_id and auction_timeout is rejected with
        // SerializationException.
        assertThrows(SerializationException.class, () -> decode("{\"placement_id\": \"p\", \"auction_timeout\": 1}"));
    }
}
