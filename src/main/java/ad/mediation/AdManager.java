/*
 * Mediates banner, interstitial and rewarded ads across several network adapters, all held in
 * static state. initialize parses a JSON config into one adapter list per format, registers the
 * per-format callbacks and returns the platforms in use. It must run before any other call,
 * because the activity and the callback map are set there. To show an ad, the code picks the
 * highest-priced ready adapter. Shared load, show and revenue listeners forward adapter events to
 * the callbacks and schedule reloads on a main-thread handler. Per-session eCPM sums and counts
 * are kept in PrefsStore and pruned as sessions advance.
 */
package ad.mediation;

import static network.AdNetworkContext.BANNER;
import static network.AdNetworkContext.INTERSTITIAL;
import static network.AdNetworkContext.REWARDED;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import network.AdNetworkContext;

import storage.PrefsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    /**
     * Set by initialize and used to build the banner container, to convert dp to pixels and to
     * configure each adapter.
     */
    private static Activity activity;

    /**
     * These three lists are the live adapter lists that getAds hands out, and initialize appends
     * to them.
     */
    private static final List<AdAdapter> interstitialAds = new ArrayList<>();
    private static final List<AdAdapter> rewardedAds = new ArrayList<>();
    /**
     * Per-format callbacks registered by initialize. The listeners look them up by an adapter's
     * context. Banner events reach their callback only for load start and paid revenue.
     */
    private static final Map<AdNetworkContext, AdTypeCallback> adsByType = new HashMap<>();
    /**
     * Runs delayed ad reloads and banner refresh timers on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<AdAdapter> bannerAds = new ArrayList<>();
    /**
     * Elapsed-realtime stamp of the last showAd call. onShowError falls back to another ad only
     * within 5000 ms of it.
     */
    private static long lastShowTime = 0;

    /**
     * Number of past sessions whose stored eCPM data survives a new session start. Read from
     * keepEcpmSessions in the config, default 1.
     */
    private static int keepEcpmSessions = 1;

    /**
     * Shared by every adapter's show call. Interstitial and rewarded events go to their callbacks,
     * while banner events are only logged and used to schedule reloads.
     */
    private static final AdAdapter.ShowListener showListener = new AdAdapter.ShowListener() {

        @Override
        public void onShown(AdAdapter ad) {
            Log.d("hoho", String.format("show %s %s success", ad.getContext(), ad.getAdUnitId()));
            if (ad.getContext() != BANNER) {
                AdTypeCallback callback = adsByType.get(ad.getContext());
                callback.onAdShown(ad.getAdUnitId(),ad.getPlatform(),ad.getNetworkName(),ad.getSegmentIds());
            }
            // An ad with a refresh interval is reloaded as soon as it is shown. Other ads reload
            // after dismissal or a show error.
            if (ad.getRefreshSeconds() > 0) {
                scheduleReload(ad);
            }
        }

        @Override
        public void onShowError(AdAdapter ad, int code, String msg) {
            Log.d("hoho", String.format("show %s %s failed", ad.getContext(), ad.getAdUnitId()));
            // While this adapter's running flag is set, scheduleReload does nothing, so a reload
            // that is already queued is not doubled.
            scheduleReload(ad);
            // show error, try show next ad
            if (ad.getContext() != BANNER) {
                boolean fallback = false;
                // Fallback needs the failure to come soon after showAd. For example, showAd at
                // 10000 ms and the error at 12000 ms give 2000 < 5000, so the best other ready ad
                // is shown in its place.
                boolean recentlyShown = SystemClock.elapsedRealtime() - lastShowTime < 5000;
                if (recentlyShown) {
                    AdAdapter nextAd = getFallbackAd(ad.getContext(), ad);
                    if (nextAd != null) {
                        Log.d("hoho", String.format("fallback to next ad %s %s (price=%.4f)",
                                nextAd.getContext(), nextAd.getAdUnitId(), nextAd.getPrice()));
                        fallback = true;
                        nextAd.show(showListener);
                    }
                }


                AdTypeCallback callback = adsByType.get(ad.getContext());
                // fallback tells the callback whether another ad's show was started in place of
                // the failed one.
                callback.onAdShowFailed(ad.getAdUnitId(), ad.getPlatform(), msg, ad.getNetworkName(), ad.getSegmentIds(), fallback);
            }
        }

        @Override
        public void onDismissed(AdAdapter ad, boolean success) {
            Log.d("hoho", String.format("close %s %s with rewarded %s", ad.getContext(), ad.getAdUnitId(), success));
            // Every dismissal, rewarded or not, queues a reload of the same adapter.
            scheduleReload(ad);
            if (ad.getContext() != BANNER) {
                AdTypeCallback callback = adsByType.get(ad.getContext());
                callback.onAdClosed(success,ad.getPlatform(),ad.getAdUnitId(),ad.getNetworkName(),ad.getSegmentIds());
            }
        }

        @Override
        public void onClick(AdAdapter ad) {
            Log.d("hoho", String.format("click %s %s", ad.getContext(), ad.getAdUnitId()));

            if (ad.getContext() != BANNER) {
                AdTypeCallback callback = adsByType.get(ad.getContext());
                callback.onAdClicked(ad.getAdUnitId(),ad.getPlatform(),ad.getNetworkName(),ad.getSegmentIds());
            }
        }
    };


    private static FrameLayout bannerContainer;
    private static AdAdapter bannerAd;

    /**
     * Shows the highest-priced ready banner at pos, where 3 means top and anything else bottom. If
     * no banner is ready, the request is stored as pending and replayed when a banner loads or the
     * refresh timer fires.
     */
    public static void showBanner(int pos) {
        AdAdapter ad = getReadyAd(BANNER);
        if (ad != null) {
            // Calls inside the current banner's refresh window are dropped. With
            // bannerRefreshSeconds 30 and the last show 10 s ago, 10000 < 30000, so the visible
            // banner stays. The first call always passes, because lastBannerShowTime starts at -1
            // and bannerRefreshSeconds at 0.
            if (!isBannerRefreshDue()) {
                return;
            }
            if (bannerAd != null){
                // hideBanner resets the old adapter and clears any pending request before the new
                // banner is placed.
                hideBanner();
            }
            // The new banner's interval drives both the refresh timer and the next
            // isBannerRefreshDue check.
            bannerRefreshSeconds = ad.getRefreshSeconds();
            if (bannerRefreshSeconds > 0) {
                scheduleBannerRefresh(bannerRefreshSeconds);
            }
            lastBannerShowTime = SystemClock.elapsedRealtime();
            // The container is added to the activity only once, full width and 60 dp tall. Later
            // calls reuse it and only update its gravity.
            if (bannerContainer == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(60),
                        getBannerGravity(pos));
                bannerContainer = new FrameLayout(activity);
                activity.addContentView(bannerContainer, params);
            }
            bannerAd = ad;
            ((FrameLayout.LayoutParams)bannerContainer.getLayoutParams()).gravity = getBannerGravity(pos);
            bannerContainer.removeAllViews();
            ad.show(showListener);
            bannerContainer.addView(ad.getView(), bannerContainer.getLayoutParams());

        } else {
            // No banner is ready, so the position is remembered for loadListener.onLoaded or
            // reloadBannerIfPending to replay.
            reloadPending = true;
            pendingPosition = pos;
        }
    }

    /**
     * Starts at -1, so the first refresh check passes whatever the interval.
     */
    private static long lastBannerShowTime = -1;
    private static int bannerRefreshSeconds = 0;


    /**
     * When the timer fires, it shows a banner only if reloadPending is set at that moment.
     */
    private static void scheduleBannerRefresh(int sec) {
        mainHandler.postDelayed(AdManager::reloadBannerIfPending, sec * 1000L);
    }

    private static int pendingPosition = -1;
    private static boolean reloadPending;

    /**
     * The container stays attached to the activity and is only emptied. The current adapter is
     * reset and forgotten.
     */
    public static void hideBanner() {
        reloadPending = false;
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
        if (bannerAd != null) {
            bannerAd.reset();
            bannerAd = null;
        }
    }

    /**
     * Does nothing but log if no ad is ready. Otherwise it stamps lastShowTime, which opens the
     * 5-second fallback window used by onShowError.
     */
    public static void showAd(AdNetworkContext type) {
        AdAdapter ad = getReadyAd(type);
        if (ad == null) {
            Log.d("hoho", String.format("show ad %s not ready", type));
            return;
        }
        lastShowTime = SystemClock.elapsedRealtime();
        ad.show(showListener);
    }


    private static int dpToPx(float dp) {
        float scale = activity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. 60 dp at density 2.75 gives 60*2.75+0.5 = 165.5, which
        // truncates to 165.
        return (int) (dp * scale + 0.5f);
    }


    /**
     * Shared by every adapter's load call.
     */
    private static final AdAdapter.LoadListener loadListener = new AdAdapter.LoadListener() {
        @Override
        public void onLoadStart(AdAdapter ad) {
            Log.d("hoho", String.format("start load %s %s", ad.getContext(), ad.getAdUnitId()));
            AdTypeCallback callback = adsByType.get(ad.getContext());
            callback.onAdLoadStarted(ad.getAdUnitId(),ad.getPlatform(),ad.getSegmentIds());
        }



        @Override
        public void onLoaded(AdAdapter ad) {
            Log.d("hoho", String.format("loaded %s %s with price %f", ad.getContext(), ad.getAdUnitId(), ad.getPrice()));
            // A successful load clears the adapter's no-fill state.
            ad.resetNofill();

            // For interstitials of the platform checked here, the load price times 1000 feeds
            // AdValueTracker. revenueListener does the same for a different platform when revenue
            // is paid.
            if (ad.getContext() == INTERSTITIAL && ad.platform.equals("max")) {
                AdValueTracker.getInstance().recordValue(ad.price * 1000);
            }


            if (ad.getContext() != BANNER) {
                AdTypeCallback callback = adsByType.get(ad.getContext());
                callback.onAdLoaded(ad.getAdUnitId(), ad.getPlatform(), ad.getNetworkName(), ad.getSegmentIds());
            }
            // A banner request that found nothing ready is replayed as soon as any banner loads.
            // The flag is cleared first, so the refresh timer does not replay it again.
            if (ad.getContext() == BANNER) {
                if (isReloadPending()) {
                    setReloadPending(false);
                    showBanner(getPendingPosition());
                }
            }
        }

        @Override
        public void onLoadError(AdAdapter ad, int code, String msg) {

            Log.d("hoho", String.format("failed load %s %s with %s %s", ad.getContext(), ad.getAdUnitId(), code, msg));
            // Called before scheduleReload, so any failure state the adapter keeps is current when
            // its retry delay is read.
            ad.onLoadFailed(code, msg);
            scheduleReload(ad);
            if (ad.getContext() != BANNER) {
                AdTypeCallback callback = adsByType.get(ad.getContext());
                callback.onAdLoadFailed(ad.getAdUnitId(),ad.getPlatform(),code,msg,ad.getSegmentIds());
            }
        }
    };

    // Reloads the ad after its refresh interval, or its retry delay when it has none
    public static void scheduleReload(AdAdapter ad) {
        // running is set below before posting. Any call made while it is still set is ignored.
        if (ad.running) {
            Log.i("hoho", "skip schedule reload " + ad.getContext() + " " + ad.getAdUnitId());
            return;
        }

        int reloadSec = ad.getRefreshSeconds();
        if (reloadSec == 0) {
            reloadSec = ad.getRetryDelay();
        }
        Log.i("hoho", String.format("delayed %d %s %s", reloadSec * 1000L, ad.getContext(), ad.getAdUnitId()));
        ad.running = true;
        // The adapter itself is the posted Runnable. For example, a refresh of 0 and a retry delay
        // of 15 give a 15000 ms delay.
        mainHandler.postDelayed(ad, reloadSec * 1000L);
    }

    /**
     * Builds one adapter from a config entry that needs platform and adUnit strings. Any
     * exception, including a missing key or a class that cannot be loaded, is printed and yields
     * null, so parseAds skips that entry.
     */
    private static AdAdapter createAd(AdNetworkContext type, JSONObject json) {
        try {
            String platform = json.getString("platform");
            String adUnit = json.getString("adUnit");

            AdAdapter adapter = instantiateAd(platform,type);
            if (adapter == null) {
                Log.d("hoho", "unsupported ad " + platform + " " + adUnit);
                return null;
            }
            adapter.configure(type, json, revenueListener, activity);
            JSONObject targeting = json.optJSONObject("sessionEcpmTargeting");
            // An optional sessionEcpmTargeting block assigns the adapter a segment after configure
            // has run.
            if (targeting != null) new SessionEcpmTargeting(targeting).applySegment(adapter);
            Log.d("hoho", String.format("Created ad instance: %s for platform: %s, adUnit: %s",
                    adapter.getClass(), platform, adUnit));
            return adapter;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Maps a platform key and a format to an adapter class, and BANNER falls into each default
     * branch. Classes created through Class.forName throw if absent, which createAd turns into
     * null. Unknown platforms, and formats a platform has no class for, return null.
     */
    private static AdAdapter instantiateAd(String platform, AdNetworkContext type) throws Exception {
        switch (platform) {
            case "admob":
                switch (type) {
                    case INTERSTITIAL:
                        return new AdmobInterstitialAd();
                    case REWARDED:
                        return new RewardedAdapter();
                    default:
                        return new AdmobBannerAd();
                }

            case "max":
                switch (type) {
                    case INTERSTITIAL:
                        return new MaxInterstitialAd();
                    case REWARDED:
                        return new MaxRewardedAd();
                    default:
                        return new AppLovinBannerAdapter();
                }
            case "pangle":
                switch (type) {
                    case INTERSTITIAL:
                        return (AdAdapter) Class.forName("com.ivy.ads.PangleInterstitialAd").newInstance();
                    default:
                        return null;
                }
            case "cloudx":
                switch (type) {
                    case INTERSTITIAL:
                        return (AdAdapter) Class.forName("com.ivy.ads.CloudXInterstitialAd").newInstance();
                    case REWARDED:
                        return (AdAdapter) Class.forName("com.ivy.ads.CloudXRewardedAd").newInstance();
                    default:
                        return (AdAdapter) Class.forName("com.ivy.ads.CloudXBannerAd").newInstance();
                }
            case "yandex":
                switch (type) {
                    case INTERSTITIAL:
                        return new YandexInterstitialAd();
                    case REWARDED:
                        return new YandexRewardedAd();
                    default:
                        return new YandexBannerAd();
                }
            case "msp":
                switch (type) {
                    case INTERSTITIAL:
                        return new MspInterstitialAdapter();
                    case REWARDED:
                        return (AdAdapter) Class.forName("com.ivy.ads.MspRewardedAd").newInstance();
                    default:
                        return new MspBannerAd();
                }
        }
        return null;
    }


    /**
     * Returns the live lists rather than copies, so callers see and can change the registered
     * adapters.
     */
    public static List<AdAdapter> getAds(AdNetworkContext type) {
        switch (type) {
            case INTERSTITIAL:
                return interstitialAds;
            case REWARDED:
                return rewardedAds;
            case BANNER:
                return bannerAds;
        }
        return new ArrayList<>();
    }

    /**
     * Sorts a ready-only copy by price, descending. Ties keep list order because Collections.sort
     * is stable. Every other ready adapter gets onBidUpdate with the winner's network and price,
     * even if the winner is never shown. Use hasReadyAd for a check without these side effects.
     */
    public static AdAdapter getReadyAd(AdNetworkContext type) {
        List<AdAdapter> ads = getAds(type);
        List<AdAdapter> readyAds = new ArrayList<>();
        for (AdAdapter a : ads) {
            if (a.isReady()) {
                readyAds.add(a);
            }
        }
        if (readyAds.isEmpty()) {
            return null;
        }
        Collections.sort(readyAds, new Comparator<AdAdapter>() {
            @Override
            public int compare(AdAdapter ad1, AdAdapter ad2) {
                return Double.compare(ad2.getPrice(), ad1.getPrice());
            }
        });

        AdAdapter winner = readyAds.get(0);
        // inform losers of bid information
        for (int i = 1; i < readyAds.size(); i++) {
            AdAdapter loser = readyAds.get(i);
            loser.onBidUpdate(winner.networkName, (float) winner.price);
        }
        return winner;

    }

    /**
     * Uses the same price ordering as getReadyAd, but leaves out excludeAd and sends no bid
     * updates.
     */
    public static AdAdapter getFallbackAd(AdNetworkContext type, AdAdapter excludeAd) {
        List<AdAdapter> ads = getAds(type);
        List<AdAdapter> readyAds = new ArrayList<>();
        for (AdAdapter a : ads) {
            if (a.isReady() && a != excludeAd) {
                readyAds.add(a);
            }
        }
        if (readyAds.isEmpty()) {
            return null;
        }
        Collections.sort(readyAds, new Comparator<AdAdapter>() {
            @Override
            public int compare(AdAdapter ad1, AdAdapter ad2) {
                return Double.compare(ad2.getPrice(), ad1.getPrice());
            }
        });
        return readyAds.get(0);
    }

    /**
     * With skipPlatform null, every adapter of the type loads. Otherwise only adapters whose
     * platform equals skipPlatform load, and all others are passed over.
     */
    public static void loadAds(AdNetworkContext type, String skipPlatform) {
        List<AdAdapter> ads = getAds(type);
        for (AdAdapter a : ads) {
            if (skipPlatform != null && !a.platform.equals(skipPlatform)) {
                continue;
            }
            a.load(loadListener);
        }
    }

    /**
     * Passed to every adapter through configure. On paid revenue it adds to the session eCPM store
     * and feeds AdValueTracker for one platform's interstitials. It then forwards the revenue to
     * the format's callback, banners included.
     */
    private static AdAdapter.SetupListener revenueListener = new AdAdapter.SetupListener() {
        @Override
        public void onSetup(AdAdapter ad) {
            Log.d("hoho",
                    "onAdRevenuePaid: " + ad.getContext() + " " + ad.getAdUnitId() + " " + ad.getPrice() + " " + ad.getNetworkName() + " " + ad.getCurrency());
            recordRevenue(ad);

            if (ad.getContext() == INTERSTITIAL && ad.platform.equals("admob")) {
                AdValueTracker.getInstance().recordValue(ad.price * 1000);
            }

            AdTypeCallback callback = adsByType.get(ad.getContext());
            callback.onAdRevenuePaid(ad.getPrice(), ad.getAdUnitId(), ad.getPlatform(), ad.getCurrency(),
                    ad.getNetworkName(), ad.getSegmentIds());
        }
    };

    /**
     * Adds each adapter's platform key, plus the key "aps" for any adapter with a non-null
     * getAmazonSlotId.
     */
    private static void collectPlatforms(List<AdAdapter> list, Set<String> target) {
        for (AdAdapter a : list) {
            target.add(a.getPlatform());
            if (a.getAmazonSlotId() != null) {
                target.add("aps");
            }
        }
    }


    private static int getBannerGravity(int pos) {
        // Position 3 puts the banner at the top, and every other value at the bottom. Both are
        // centred horizontally.
        return pos == 3 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Calling this again appends to the existing adapter lists rather than replacing them. Format
     * keys missing from the config are skipped. A malformed config is logged and yields an empty
     * set, keeping any lists already filled.
     */
    public static Set<String> initialize(Activity activity, JSONObject json, AdTypeCallback banner, AdTypeCallback inter, AdTypeCallback reward) {

        try {
            AdManager.activity = activity;
            keepEcpmSessions = json.optInt("keepEcpmSessions", 1);
            // Runs after keepEcpmSessions is read, because pruning old sessions depends on that
            // value.
            recordSessionStart();
            adsByType.put(BANNER, banner);
            adsByType.put(INTERSTITIAL, inter);
            adsByType.put(REWARDED, reward);
            if (json.has("banner")) {
                parseAds(json.getJSONArray("banner"), BANNER, bannerAds);
            }
            if (json.has("inter")) {
                parseAds(json.getJSONArray("inter"), INTERSTITIAL, interstitialAds);
            }
            if (json.has("reward")) {
                parseAds(json.getJSONArray("reward"), REWARDED, rewardedAds);
            }
            Log.d("hoho", String.format("AdCore initialized with %d banner, %d inter, %d reward ads",
                    bannerAds.size(), interstitialAds.size(), rewardedAds.size()));

            // Holds every platform key used across the three formats, with duplicates collapsed by
            // the set.
            Set<String> platforms = new HashSet<>();
            collectPlatforms(bannerAds, platforms);
            collectPlatforms(interstitialAds, platforms);
            collectPlatforms(rewardedAds, platforms);
            return platforms;
        } catch (Exception e) {
            Log.e("hoho", "Failed to parse ad config", e);
        }
        return new HashSet<>();
    }

    /**
     * These package-level accessors expose the shared static state to other classes in this
     * package.
     */
    static Map getAdsByType() {
        return  adsByType;
    }

    static AdAdapter.ShowListener getShowListener() {
        return showListener;
    }

    static boolean isReloadPending() {
        return  reloadPending;
    }
    static int getPendingPosition(){
        return pendingPosition;
    }

    static long getLastShowTime(){
        return lastShowTime;
    }

    static void setReloadPending(boolean val){
        reloadPending = val;
    }

    /**
     * Each paid impression counts as one eCPM sample for the current session.
     */
    static void recordRevenue(AdAdapter ad){
        recordEcpm(ad);
    }
    private static boolean isBannerRefreshDue() {
        return SystemClock.elapsedRealtime() - lastBannerShowTime >= (long) bannerRefreshSeconds * 1000;
    }

    /**
     * Only checks readiness, unlike getReadyAd, which also sends bid updates to losing adapters.
     */
    public static boolean hasReadyAd(AdNetworkContext type) {
        List<AdAdapter> ads = getAds(type);
        for (AdAdapter ad : ads) {
            if (ad.isReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Run by the banner refresh timer.
     */
    private static void reloadBannerIfPending() {
        if (reloadPending) {
            showBanner(pendingPosition);
        }
    }

    /**
     * Entries that createAd rejects are skipped. An exception while reading the array stops
     * parsing but keeps the ads already added.
     */
    private static void parseAds(JSONArray json, AdNetworkContext type, List<AdAdapter> list) {
        try {
            for (int i = 0; i < json.length(); i++) {
                AdAdapter ad = createAd(type, json.getJSONObject(i));
                if (ad != null) {
                    list.add(ad);
                }
            }
        } catch (Exception e) {
            Log.e("hoho", String.format("Failed to parse %s ads", type.toString()), e);
        }
    }

    /**
     * Increments the stored session counter and deletes one older session's eCPM keys. For
     * example, with keepEcpmSessions 1 and a stored count of 3, the counter becomes 4 and session
     * 3-1=2 is removed. Sessions 3 and 4 remain, and recordEcpm writes under 4. Only one session
     * is deleted per start.
     */
    private static void recordSessionStart() {
        int sessionCount = PrefsStore.instance.getInt("ivy_session_count", 0);
        PrefsStore.instance.putInt("ivy_session_count", sessionCount + 1);

        if (sessionCount > keepEcpmSessions) {
            int sessionToDelete = sessionCount - keepEcpmSessions;

            String[] adTypes = {INTERSTITIAL.getKey(), REWARDED.getKey(), BANNER.getKey()};
            for (String adType : adTypes) {
                String ecpmKey = "ivy_session_" + sessionToDelete + "_ecpm_" + adType;
                String countKey = "ivy_session_" + sessionToDelete + "_counter_" + adType;
                PrefsStore.instance.remove(ecpmKey);
                PrefsStore.instance.remove(countKey);
            }
        }
    }

    /**
     * Adds price*1000 to the running sum and one to the count for this session and format, so the
     * average eCPM is sum/count. For example, prices 0.002 and 0.004 give a sum of 6.0 and a count
     * of 2. Failures are printed and ignored.
     */
    private static void recordEcpm(AdAdapter ad) {
        try {
            String adType = ad.getContext().getKey();
            int sessionCount = PrefsStore.instance.getInt("ivy_session_count", 0);

            String ecpmKey = "ivy_session_" + sessionCount + "_ecpm_" + adType;
            String countKey = "ivy_session_" + sessionCount + "_counter_" + adType;

            float ecpmSum = PrefsStore.instance.getFloat(ecpmKey, 0);
            int count = PrefsStore.instance.getInt(countKey, 0);

            PrefsStore.instance.putFloat(ecpmKey, ecpmSum + (float) (ad.getPrice() * 1000), 0);
            PrefsStore.instance.putInt(countKey, count + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
