/*
 * Drives AdActivity with different placements and checks what it places in its ad container and
 * what it logs under the "MSP" tag. A banner creative shows as a single text view, and a native
 * creative fills the title, body, advertiser and call-to-action views. A placement with no
 * creative leaves the loading text in place and logs the error and the loss notice. Tapping a
 * shown ad logs hide and report messages.
 */
package com.almevia.msp.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ai.themsp.mspcore.R;
import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    /**
     * Builds the activity with the placement id as an Intent extra, then drains the main looper so
     * the load result is delivered before the container is returned.
     */
    private FrameLayout open(String placementId) {
        Intent intent = new Intent().putExtra("key_placement_id", placementId);
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.ad_container);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Matches on substrings of MSP log messages, and the log gathers entries from every open() in
     * the test.
     */
    private boolean logged(String text) {
        return ShadowLog.getLogsForTag("MSP").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void showsBannerOrNativeAdAndReportsErrorsAndTaps() {
        AdServer.register("act-banner", new AdServer.Creative("banner", 0.002, "Nova"));
        FrameLayout container = open("act-banner");
        View banner = container.getChildAt(0);
        // The banner is a TextView whose text joins "Ad" and the advertiser name.
        assertEquals("Ad · Nova", ((TextView) banner).getText().toString());
        banner.performClick();
        // One tap logs both a hide and a report for the placement, with the reason "click bait
        // ads".
        assertTrue(logged("hide ad act-banner: click bait ads"));
        assertTrue(logged("report ad act-banner: click bait ads"));

        AdServer.register("act-native", new AdServer.Creative("native", 0.003, "Nova")
                .texts("Title", "Body", "Brand", "Install", null));
        container = open("act-native");
        assertEquals("Title", text(container, R.id.ad_title_text_view));
        assertEquals("Brand", text(container, R.id.advertiser_text_view));
        assertEquals("Body", text(container, R.id.ad_body_text_view));
        assertEquals("Install", text(container, R.id.cta_button));
        assertEquals(View.GONE, container.findViewById(R.id.icon_image_view).getVisibility());
        container.getChildAt(0).performClick();
        assertTrue(logged("hide ad act-native: click bait ads"));

        // "act-none" is never registered, so the auction has no winner.
        container = open("act-none");
        // On error the container keeps its loading TextView as its first child.
        assertEquals("Loading ad…", ((TextView) container.getChildAt(0)).getText().toString());
        assertTrue(logged("Ads loading error: No winning"));
        assertTrue(logged("notifyLoss: testWiningBid won at 0.01, creative "));
    }
}
