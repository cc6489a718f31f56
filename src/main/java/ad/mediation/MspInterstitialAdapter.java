/*
 * Wraps the MSP library's interstitial format as an AdAdapter. loadAd builds a request and a
 * single listener that handles both load and show events, telling them apart with the inherited
 * showing flag. On load, the listener fetches the ad from AdLoader and turns its reported price
 * into a per-impression value. The requestId kept from the latest load or error is what
 * onBidUpdate reports losses against.
 */
package ad.mediation;

import androidx.annotation.NonNull;

import com.almevia.msp.api.AdFormat;
import com.almevia.msp.api.AdListener;
import com.almevia.msp.api.AdLoader;
import com.almevia.msp.api.AdRequest;
import com.almevia.msp.api.InterstitialAd;
import com.almevia.msp.api.MSPAd;
import com.almevia.prebidadapter.MSP;

import java.util.Map;

public class MspInterstitialAdapter extends AdAdapter {

    private InterstitialAd interstitialAd = null;
    private String requestId;

    @Override
    public boolean isReady() {
        // Not ready while showing. interstitialAd is nulled on dismissal and on errors, so a
        // dismissed or failed ad is not offered again.
        return !showing && interstitialAd != null;
    }


    @Override
    protected boolean isNoFillError(int code, String msg) {
        // Only errors whose message starts with "No winning" count as no-fill. Everything else is
        // an ordinary load failure.
        return msg != null && msg.startsWith("No winning");
    }

    @Override
    public void loadAd() {

        AdRequest request = new AdRequest.Builder(AdFormat.INTERSTITIAL)
                .setContext(activity)
                .setPlacement(adUnitId)
                .build();

        AdListener listener = new AdListener() {

            @Override
            public void onAdLoaded(@NonNull String placement) {
                loading = false;
                try {
                    interstitialAd = (InterstitialAd) new AdLoader().getAd(adUnitId);
                    Map<String, Object> info = interstitialAd.getAdInfo();
                    // Dividing by 1000 matches the per-impression price that AdManager multiplies
                    // back by 1000 for eCPM, so 2.5 becomes 0.0025. A missing or non-Double price
                    // throws and is reported as a load error.
                    price = (Double) info.get("price") / 1000;
                    networkName = (String) info.get("networkName");
                    loadListener.onLoaded(MspInterstitialAdapter.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    loadListener.onLoadError(MspInterstitialAdapter.this, 0, e.getMessage());
                }
            }

            @Override
            public void onAdLoaded(@NonNull String placement, @NonNull Map<String, ?> map) {
                // Delegates first, so onLoaded fires before requestId is taken from this load's
                // map. A missing request_id becomes an empty string.
                onAdLoaded(placement);
                Object requestIdValue = map.get("request_id");
                if (requestIdValue == null) {
                    requestId = "";
                } else {
                    requestId = requestIdValue.toString();
                }
            }

            @Override
            public void onError(@NonNull String message) {
                // A single listener serves both load and show, so showing decides whether the
                // error is a show failure or a load failure.
                if (showing) {
                    interstitialAd = null;
                    showListener.onShowError(MspInterstitialAdapter.this, 0, message);
                    showing = false;
                } else {
                    loading = false;
                    loadListener.onLoadError(MspInterstitialAdapter.this, 0, message);
                }
            }

            @Override
            public void onError(@NonNull String message, Map<String, ?> map) {
                onError(message);
                interstitialAd = null;
                Object requestIdValue = map.get("request_id");
                if (requestIdValue == null) {
                    requestId = "";
                } else {
                    requestId = requestIdValue.toString();
                }
                // After any error, a loss is reported with the fixed bidder string and a price of
                // 1, which onBidUpdate scales to 1000.
                onBidUpdate("max", 1);
            }

            @Override
            public void onAdDismissed(@NonNull MSPAd ad) {
                // Events for any ad other than the one currently held are ignored.
                if (ad == interstitialAd) {
                    interstitialAd = null;
                    showListener.onDismissed(MspInterstitialAdapter.this, false);
                    showing = false;
                }
            }

            @Override
            public void onAdImpression(@NonNull MSPAd ad) {
                if (ad == interstitialAd) {
                    showListener.onShown(MspInterstitialAdapter.this);
                    // The impression triggers both the show event and the revenue event through
                    // setupListener.
                    setupListener.onSetup(MspInterstitialAdapter.this);
                }
            }

            @Override
            public void onAdClicked(@NonNull MSPAd ad) {
                if (ad == interstitialAd) {
                    showListener.onClick(MspInterstitialAdapter.this);
                }
            }
        };

        AdLoader loader = new AdLoader();
        loader.loadAd(adUnitId, listener, request);
    }

    @Override
    public void onBidUpdate(String bidder, float price) {
        // The per-impression price is scaled back by 1000 before the loss is reported with the
        // last requestId.
        MSP.INSTANCE.notifyLoss(bidder, price * 1000, requestId, interstitialAd);
    }

    @Override
    public void show(ShowListener listener) {
        if (!isReady()) {
            return;
        }
        showListener = listener;
        showing = true;
        interstitialAd.show(activity);
    }


}
