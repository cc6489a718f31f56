// Stand-in for Google Mobile Ads' RewardedAdPreloader: keeps up to bufferSize rewarded ads of a unit
// filled from the stand-in ad server. Polling the last buffered ad reports the buffer exhausted;
// after every start or poll the preloader refills in the background, and a refill the server
// cannot fill reports a failed preload.
package com.google.android.gms.ads.rewarded;

import adserver.AdServer;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class RewardedAdPreloader {
    private static final class Preload {
        PreloadConfiguration config;
        PreloadCallbackV2 callback;
        final ArrayDeque<RewardedAd> buffer = new ArrayDeque<>();
    }

    private static final Map<String, Preload> preloads = new HashMap<>();

    private RewardedAdPreloader() {
    }

    public static boolean start(String preloadId, PreloadConfiguration config, PreloadCallbackV2 callback) {
        Preload preload = preloads.computeIfAbsent(preloadId, id -> new Preload());
        preload.config = config;
        preload.callback = callback;
        refill(preloadId, preload);
        return true;
    }

    public static boolean isAdAvailable(String preloadId) {
        Preload preload = preloads.get(preloadId);
        return preload != null && !preload.buffer.isEmpty();
    }

    public static RewardedAd pollAd(String preloadId) {
        Preload preload = preloads.get(preloadId);
        if (preload == null || preload.buffer.isEmpty()) return null;
        RewardedAd ad = preload.buffer.poll();
        if (preload.buffer.isEmpty()) {
            AdServer.post(() -> preload.callback.onAdsExhausted(preloadId));
        }
        refill(preloadId, preload);
        return ad;
    }

    private static void refill(String preloadId, Preload preload) {
        AdServer.post(() -> {
            while (preload.buffer.size() < preload.config.getBufferSize()) {
                AdServer.Creative creative = AdServer.fill(preload.config.getAdUnitId());
                if (creative == null) {
                    preload.callback.onAdFailedToPreload(preloadId,
                            new AdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
                    return;
                }
                RewardedAd ad = new RewardedAd(creative);
                preload.buffer.add(ad);
                preload.callback.onAdPreloaded(preloadId, ad.getResponseInfo());
            }
        });
    }
}
