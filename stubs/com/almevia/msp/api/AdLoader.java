// Stand-in for the MSP ad SDK (see README): loads ads from the stand-in ad server and caches the
// last ad of each placement. A placement with nothing registered, or only a creative of a format
// the request does not ask for, gets a "No winning bid" error.
package com.almevia.msp.api;

import android.view.View;

import adserver.AdServer;

import com.almevia.mes.android.MesTracker;
import com.almevia.mes.protos.ErrorCode;
import com.almevia.msp.util.MesTrackerExt;

import java.util.HashMap;
import java.util.Map;

public class AdLoader {
    private static final Map<String, BaseMSPAd> cache = new HashMap<>();

    /** The ad that the last load for placementId cached, or null. */
    public MSPAd getAd(String placementId) {
        BaseMSPAd ad = cache.get(placementId);
        if (ad != null) {
            MesTrackerExt.INSTANCE.trackGetAd(MesTracker.INSTANCE, ad.request, null, ad, ErrorCode.NO_ERROR, null);
        }
        return ad;
    }

    public void loadAd(String placementId, AdListener listener, AdRequest request) {
        MesTrackerExt.INSTANCE.trackAdRequest(MesTracker.INSTANCE, request, null);
        long start = System.currentTimeMillis();
        AdServer.Creative creative = AdServer.fill(placementId);
        AdServer.post(() -> {
            int latency = (int) (System.currentTimeMillis() - start);
            Map<String, Object> loadInfo = new HashMap<>();
            loadInfo.put("request_id", request.getUuid());
            BaseMSPAd ad = creative == null ? null : create(request, creative, listener);
            if (ad == null) {
                cache.remove(placementId);
                String message = "No winning bid for placement " + placementId;
                MesTrackerExt.INSTANCE.trackLoadAd(MesTracker.INSTANCE, request, null, null, latency, ErrorCode.NO_FILL, false, message);
                listener.onError(message, loadInfo);
                return;
            }
            MesTrackerExt.INSTANCE.trackLoadAd(MesTracker.INSTANCE, request, null, ad, latency, ErrorCode.NO_ERROR, false, null);
            ad.listener = listener;
            cache.put(placementId, ad);
            listener.onAdLoaded(placementId, loadInfo);
        });
    }

    private static BaseMSPAd create(AdRequest request, AdServer.Creative creative, AdListener listener) {
        AdFormat format = request.getAdFormat();
        boolean multi = format == AdFormat.MULTI_FORMAT;
        if (creative.format.equals("banner") && (multi || format == AdFormat.BANNER)) {
            BannerAdView[] banner = new BannerAdView[1];
            View view = AdServer.view(request.getContext(), creative, () -> banner[0].click());
            banner[0] = new BannerAdView(request, creative, view);
            impressionOnAttach(view, banner[0]);
            return banner[0];
        }
        if (creative.format.equals("native") && (multi || format == AdFormat.NATIVE)) {
            return new NativeAd(request, creative);
        }
        if (creative.format.equals("interstitial") && format == AdFormat.INTERSTITIAL) {
            return new InterstitialAd(request, creative);
        }
        return null;
    }

    /** Reports the ad's impression once, when its view is first attached to a window. */
    static void impressionOnAttach(View view, BaseMSPAd ad) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                AdServer.post(ad::impression);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
