// Stand-in ad server shared by every ad network stand-in in stubs/ (AppLovin MAX, Amazon APS,
// Google Mobile Ads, Yandex Mobile Ads, MSP). The real networks fetch ads from their own servers;
// here the caller registers creatives by ad unit or placement id, and each network stand-in fills
// its requests from them. An id with nothing registered is a no-fill. A full-screen creative may
// carry a show error, so that showing it fails, and a length that a rewarded ad must be on screen
// for before it grants the reward.
package adserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class AdServer {
    private static final Map<String, Creative> creatives = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdServer() {
    }

    /**
     * One ad. price is in USD per impression; format is "banner", "interstitial", "rewarded" or
     * "native"; native ads also carry their texts. showError (none by default) makes every show of
     * the creative fail with that message; seconds is how long the ad runs (0 by default).
     */
    public static final class Creative {
        public final String format;
        public final double price;
        public final String network;
        public String title;
        public String body;
        public String advertiser;
        public String callToAction;
        public String iconUrl;
        public String showError;
        public int seconds;

        public Creative(String format, double price, String network) {
            this.format = format;
            this.price = price;
            this.network = network;
        }

        public Creative texts(String title, String body, String advertiser, String callToAction, String iconUrl) {
            this.title = title;
            this.body = body;
            this.advertiser = advertiser;
            this.callToAction = callToAction;
            this.iconUrl = iconUrl;
            return this;
        }
    }

    public static Creative register(String id, Creative creative) {
        creatives.put(id, creative);
        return creative;
    }

    public static void unregister(String id) {
        creatives.remove(id);
    }

    /** The creative for a request, or null for a no-fill. */
    public static Creative fill(String id) {
        return id == null ? null : creatives.get(id);
    }

    /** Runs r on the main looper after the current call returns, as the SDKs' callbacks come. */
    public static void post(Runnable r) {
        mainHandler.post(r);
    }

    /** A real view for a banner or native creative: a tap on it runs onClick. */
    public static TextView view(Context context, Creative creative, Runnable onClick) {
        TextView view = new TextView(context);
        view.setText("Ad · " + creative.network);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(33, 97, 140));
        view.setTextColor(Color.WHITE);
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    /**
     * For a creative registered with a show error: runs onShowError with its message after the
     * current call returns, and answers true, in place of showing it.
     */
    public static boolean failsToShow(Creative creative, Consumer<String> onShowError) {
        if (creative.showError == null) return false;
        post(() -> onShowError.accept(creative.showError));
        return true;
    }

    /**
     * Shows a full-screen creative as a Dialog: a tap on it runs onClick, and its dismissal runs
     * onDismiss. onReward, where given, runs once the ad has been on screen for the creative's
     * length, and not at all when it is dismissed sooner.
     */
    public static Dialog showFullScreen(Activity activity, Creative creative, Runnable onClick, Runnable onReward, Runnable onDismiss) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View view = view(activity, creative, onClick);
        dialog.setContentView(view);
        Runnable reward = () -> onReward.run();
        if (onReward != null) mainHandler.postDelayed(reward, creative.seconds * 1000L);
        dialog.setOnDismissListener(d -> {
            mainHandler.removeCallbacks(reward);
            onDismiss.run();
        });
        dialog.show();
        return dialog;
    }
}
