/*
 * Registers a creative for placement utils-p, starts AdActivity with placement, network, layout
 * and engagement extras, drains the main looper, and reads the test params off the request of the
 * ad that AdLoader cached. It then calls UtilsKt's getTestParams and convertToValue directly.
 */
package com.almevia.msp.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import adserver.AdServer;

import com.almevia.msp.api.AdLoader;
import com.almevia.msp.api.BaseMSPAd;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void testParamsAndConvertToValue() {
        AdServer.register("utils-p", new AdServer.Creative("banner", 0.001, "Facebook"));
        Intent intent = new Intent().putExtra("key_placement_id", "utils-p").putExtra("key_network", "Facebook")
                .putExtra("key_layout", "vertical").putExtra("key_high_engagement", "yes");
        Robolectric.buildActivity(AdActivity.class, intent).setup();
        // AdLoader fills its cache only inside the runnable that AdServer.post queues on the main
        // looper, so without this getAd finds nothing and the cast ad below is null.
        shadowOf(Looper.getMainLooper()).idle();
        BaseMSPAd ad = (BaseMSPAd) new AdLoader().getAd("utils-p");
        assertEquals(Map.of("test_ad", true, "ad_network", "Facebook", "creative_type", "Video",
                "is_vertical", true, "layout", "cancel_top_right"), ad.getRequest().getTestParams());
        // AdActivity's defaults: the layout check ignores case, and only "yes" adds a layout.
        assertEquals(Map.of("test_ad", true, "ad_network", "Nova", "creative_type", "Video", "is_vertical", true),
                UtilsKt.getTestParams("Nova", "Video", "Vertical", "no"));

        assertEquals("msp_fb", UtilsKt.convertToValue("Facebook"));
        assertEquals("msp_nova", UtilsKt.convertToValue("Nova"));
        // Network names map to msp_ ids, while other labels are lowercased with the bracketed part
        // dropped.
        assertEquals("multi_format", UtilsKt.convertToValue("Multi_Format(Banner & Native)"));
        assertEquals("video", UtilsKt.convertToValue("Video"));
    }
}
