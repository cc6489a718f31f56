/*
 * Starts the MSP library from a JSON config with apiKey, hostUrl, orgId and appId, using defaults
 * when they are absent. The consent methods read IAB strings from the default SharedPreferences on
 * every call, so later consent changes are seen. Age restriction is always reported as false, and
 * test mode comes from the caller. When initialization completes, whatever its status, the
 * callback receives an empty string and the key "msp".
 */
package ad.mediation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.almevia.msp.api.MSPInitListener;
import com.almevia.msp.api.MSPInitStatus;
import com.almevia.msp.api.MSPInitializationParameters;
import com.almevia.prebidadapter.MSP;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class MspSdkAdapter implements AdNetworkBridge {

    @Override
    public void initialize(Activity activity, JSONObject config, boolean testMode, StringPairCallback callback) {
        final String prebidAPIKey = config.optString("apiKey", "");
        final String prebidHostUrl = config.optString("hostUrl", "https://msp.newsbreak.com/openrtb2/auction");
        final int orgId = config.optInt("orgId", 0);
        final int appId = config.optInt("appId", 0);
        final MSPInitializationParameters initParams = new MSPInitializationParameters() {
            @NonNull
            @Override
            public Map<String, Object> getParameters() {
                return Collections.emptyMap();
            }

            @NonNull
            @Override
            public String getPrebidAPIKey() {
                return prebidAPIKey;
            }

            @NonNull
            @Override
            public String getPrebidHostUrl() {
                return prebidHostUrl;
            }

            @Override
            public int getOrgId() {
                return orgId;
            }

            @Override
            public int getAppId() {
                return appId;
            }

            @NonNull
            @Override
            public String getConsentString() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Returns the stored TCF consent string, or an empty string when none has been
                // saved.
                return prefs.getString("IABTCF_TCString", "");
            }

            @Override
            public boolean hasUserConsent() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
                // Consent is assumed when no purpose-consent string is stored. Otherwise its first
                // character, the Purpose 1 flag in the TCF format, must be '1'.
                return purposeConsents.isEmpty() || purposeConsents.charAt(0) == '1';
            }

            @Override
            public boolean isAgeRestrictedUser() {
                return false;
            }

            @Override
            public boolean isDoNotSell() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String value = prefs.getString("IABUSPrivacy_String", "");
                // The third character of a US Privacy string is the opt-out-of-sale flag. "1YYN"
                // gives 'Y', so true, while strings shorter than three characters give false.
                return value.length() >= 3 && value.charAt(2) == 'Y';
            }

            @Override
            public boolean isInTestMode() {
                return testMode;
            }
        };
        MSPInitListener listener = new MSPInitListener() {
            @Override
            public void onComplete(@NonNull MSPInitStatus status, @NonNull String description) {
                Log.d("hoho", "msp init " + status.getMessage() + " s " + description);
                // Reported on every completion status, so a failed start still completes the
                // caller's flow.
                callback.onResult("", "msp");
            }
        };
        MSP.INSTANCE.init(activity, initParams, listener, false);
    }

    @Override
    public void onSdkEvent(String event, Map<String, Object> params) {

    }
}
