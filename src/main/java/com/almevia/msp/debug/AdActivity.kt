/*
 * Debug screen that reads ad test settings from its launch intent, shows a centered loading text,
 * then requests a multi-format ad for the given placement. The listener, an AdListenerAdapter
 * subclass, handles only onAdLoaded: it clears the container, pulls the ad from AdLoader's cache
 * and shows either a banner view or a bound native view. Test parameters built by getTestParams
 * travel with the request. loadAd must run after setContentView, since it looks up the ad
 * container by id.
 */
package com.almevia.msp.debug

import ai.themsp.mspcore.R

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdLoader
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.AdSize
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.api.NativeAdViewBinder
import com.almevia.msp.util.Logger

class AdActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)
        loadAd()
    }

    private fun loadAd() {
        // Each missing extra falls back to a default; with none set, the request uses Nova, Video,
        // Vertical, no and an empty placement id.
        val network = intent.getStringExtra("key_network") ?: "Nova"
        val creativeType = intent.getStringExtra("key_creative_type") ?: "Video"
        val layout = intent.getStringExtra("key_layout") ?: "Vertical"
        val highEngagement = intent.getStringExtra("key_high_engagement") ?: "no"
        val placementId = intent.getStringExtra("key_placement_id") ?: ""

        val container = findViewById<FrameLayout>(R.id.ad_container)
        // Clears earlier content so the loading text is the only child until the callback replaces
        // it.
        container.removeAllViews()
        val loadingTextView = TextView(this)
        loadingTextView.text = loadingTextView.resources.getText(R.string.ad_loading_text)
        loadingTextView.textSize = 20f
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER
        loadingTextView.layoutParams = layoutParams
        container.addView(loadingTextView)

        val mspAdListener = object : AdListenerAdapter() {
            override fun onAdLoaded(placementId: String, loadInfo: Map<String, Any>) {
                // The loading view is removed before the null check, so a cache miss leaves the
                // container empty.
                container.removeAllViews() // remove loading view
                Logger.info("Ad load event received. placementId: $placementId. Fetching ads from cache... loadInfo: $loadInfo")
                // Reads the ad by the placementId given to the callback, through a new AdLoader
                // instance.
                val ad = AdLoader().getAd(placementId)
                if (ad == null) {
                    Logger.info("Got null ad from cache. placementId: $placementId")
                    return
                }
                Logger.info("Got ad from cache. placementId: $placementId. adInfo: ${ad.adInfo}")
                val adView: View? = when (ad) {
                    is BannerAdView -> {
                        // The cast throws ClassCastException if adView is not a View.
                        val bannerView = ad.adView as View
                        Logger.info("Banner Ad loaded.")
                        bannerView
                    }

                    is NativeAd -> {
                        Logger.info("Native Ad loaded. Title: ${ad.title}")
                        // Maps each native asset to a view id inside the native_ad layout, so
                        // NativeAdView knows where to place title, body, media, icon and the other
                        // parts.
                        val binder = NativeAdViewBinder.Builder()
                            .layoutResourceId(R.layout.native_ad)
                            .titleTextViewId(R.id.ad_title_text_view)
                            .advertiserTextViewId(R.id.advertiser_text_view)
                            .bodyTextViewId(R.id.ad_body_text_view)
                            .callToActionViewId(R.id.cta_button)
                            .mediaViewId(R.id.ad_media_view_container)
                            .optionsViewId(R.id.options_view)
                            .iconViewId(R.id.icon_image_view)
                            .build()
                        NativeAdView(ad, binder, applicationContext)
                    }

                    else -> {
                        Logger.info("not supported ad type: ${ad.javaClass.simpleName}")
                        null
                    }
                }
                if (adView != null) {
                    container.addView(adView)
                    // Hides the icon view for banners and for native ads without an icon URL; the
                    // lookup searches the whole container and may return null, in which case
                    // nothing changes.
                    if (ad !is NativeAd || ad.iconUrl == null) {
                        // hide unused icon image view
                        container.findViewById<View>(R.id.icon_image_view)?.visibility = View.GONE
                    }
                }
            }
        }

        // A MULTI_FORMAT request, so the callback must handle both BannerAdView and NativeAd
        // results; msp_ad_config carries inline JSON with the same keys that Placement
        // deserializes.
        val adRequest = AdRequest.Builder(AdFormat.MULTI_FORMAT)
            .setContext(applicationContext)
            .setPlacement(placementId)
            .setAdSize(AdSize(320, 50, false, false))
            .setCustomParams(mapOf(
                "user_id" to "177905312",
                "msp_ad_config" to """ {
  "placement_id": "demo-android-native-banner-multiformat",
  "auction_timeout": 80000,
  "bidders": [
    {
      "name": "amazon",
      "bidder_format": "banner",
      "bidder_placement_id": "<APS_SLOT_UUID> | /<AD_MANAGER_NETWORK_CODE>/aps/amazon-android-article-top"
    }
  ]
}           """
            ))
            .setAdaptiveBannerSize(AdSize(384, 0, true, false))
            .setTestParams(getTestParams(network, creativeType, layout, highEngagement))
            .build()

        // The logged duration covers only the time spent inside the loadAd call; the ad itself is
        // delivered through the listener.
        val start = System.currentTimeMillis()
        Logger.info("AdLoader.loadAd() start.")
        AdLoader().loadAd(placementId, mspAdListener, adRequest)
        Logger.info("AdLoader.loadAd() end. DURATION: ${System.currentTimeMillis() - start} ms")
    }
}
