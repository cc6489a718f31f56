/*
 * Base class for ad adapters. It reads per-unit settings from a JSON config and starts a new
 * request only when no load or show is in progress. It also tracks failures to compute a retry
 * backoff and a temporary no-fill block. Subclasses supply loadAd, show and isNoFillError. Calls
 * go configure, then load; run repeats load on the activity's UI thread with the last listener.
 * onLoadFailed, isBlocked and resetNofill share the failure counters.
 */
package ad.mediation;

import android.app.Activity;
import android.view.View;

import network.AdNetworkContext;

import org.json.JSONObject;

public abstract class AdAdapter implements Runnable {
    public interface SetupListener {
        void onSetup(AdAdapter adapter);
    }

    public interface LoadListener {
        void onLoadStart(AdAdapter adapter);

        void onLoaded(AdAdapter adapter);

        void onLoadError(AdAdapter adapter, int code, String message);
    }

    public interface ShowListener {
        void onClick(AdAdapter adapter);

        void onShown(AdAdapter adapter);

        void onDismissed(AdAdapter adapter, boolean rewarded);

        void onShowError(AdAdapter adapter, int code, String message);
    }

    protected Activity activity;
    protected String platform;
    protected String adUnitId;
    protected boolean disableAutoRetry;

    /**
     * load sets loading, and the subclass must clear it when its request ends; while loading or
     * showing is true, load starts nothing.
     */
    protected boolean loading = false;
    protected boolean showing = false;

    protected SetupListener setupListener;
    protected LoadListener loadListener;
    protected ShowListener showListener;

    /**
     * Cleared by run before the reload is posted.
     */
    public boolean running = false;

    protected double price = 0.0;
    protected String currency = "USD";
    protected String networkName = "max";

    /**
     * nofillCount counts no-fill failures toward maxNofillCount, blockStartTime marks when that
     * limit was reached, and attemptCount counts every failure to drive retryDelay.
     */
    protected int nofillCount = 0;
    protected long blockStartTime = 0;
    protected int maxNofillCount;
    protected int blockDuration;             // duration in minutes
    protected int retryDelay = 0;
    protected int attemptCount = 0;

    protected String amazonSlotId;
    private int refreshSeconds;
    protected String segmentIds = null;
    protected AdNetworkContext context;

    protected void reset() {
    }

    public AdNetworkContext getContext() {
        return context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAmazonSlotId() {
        return amazonSlotId;
    }

    public String getCurrency() {
        return currency;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getPlatform() {
        return platform;
    }

    public double getPrice() {
        return price;
    }

    public int getRefreshSeconds() {
        return refreshSeconds;
    }

    public String getSegmentIds() {
        return segmentIds;
    }

    public View getView() {
        return null;
    }

    public void configure(AdNetworkContext mediationContext,
                          JSONObject config, SetupListener callback, Activity activity) {
        // The activity, listener and context are stored before the first required key is read.
        // They are kept even when getString throws for a missing "adUnit" or "platform"; the reads
        // after the failing one are skipped, and those fields keep their defaults.
        try {
            this.activity = activity;
            this.setupListener = callback;
            this.context = mediationContext;
            adUnitId = config.getString("adUnit");
            platform = config.getString("platform");
            disableAutoRetry = config.optBoolean("disableAutoRetry", false);
            maxNofillCount = config.optInt("maxNofillCount", 5);
            blockDuration = config.optInt("blockDuration", 3);
            amazonSlotId = config.optString("amazonSlotId", null);
            refreshSeconds = config.optInt("refreshSeconds", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isBlocked() {
        // With the defaults 5 and 3, the fifth no-fill blocks loads for 180000 ms. After that, the
        // first call here clears all three counters.
        if (nofillCount >= maxNofillCount) {
            if (System.currentTimeMillis() - blockStartTime <= blockDuration * 60_000L) {
                return true;
            } else {
                nofillCount = 0;
                blockStartTime = 0;
                attemptCount = 0;
            }
        }
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public void load(LoadListener listener) {
        loadListener = listener;
        // A request starts only when idle and either refreshSeconds is non-zero or no ad is ready.
        // The base isReady returns true, so without an override and with refreshSeconds 0 nothing
        // loads.
        if (!loading && !showing && (refreshSeconds != 0 || !isReady())) {
            if (isBlocked()) {
                if (listener != null) listener.onLoadError(this, -1, "blocked by nofill limit");
                return;
            }
            loading = true;
            if (listener != null) listener.onLoadStart(this);
            loadAd();
        }
    }

    protected abstract void loadAd();

    @Override
    public void run() {
        running = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                load(loadListener);
            }
        });
    }

    protected abstract boolean isNoFillError(int code, String message);

    public void onLoadFailed(int code, String message) {
        // The delay is taken from attemptCount before the increment: 1, 2, 4, 8, 16, then 32 from
        // the sixth failure on.
        retryDelay = (int) Math.pow(2, Math.min(attemptCount, 5));
        attemptCount++;
        if (isNoFillError(code, message)) {
            nofillCount++;
            if (nofillCount >= maxNofillCount) {
                blockStartTime = System.currentTimeMillis();
            }
        }
    }

    public void resetNofill() {
        // retryDelay goes back to 1, the value a first failure would produce.
        nofillCount = 0;
        blockStartTime = 0;
        attemptCount = 0;
        retryDelay = 1;
    }

    public abstract void show(ShowListener listener);

    public void onBidUpdate(String bidder, float price) {
    }
}
