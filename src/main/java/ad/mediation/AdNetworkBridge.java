/*
 * Bridge that is initialized with an activity, ad options and a mock flag, and is fed named SDK
 * events.
 */
package ad.mediation;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

public interface AdNetworkBridge {
    void onSdkEvent(String eventName, Map<String, Object> properties);

    void initialize(Activity activity, JSONObject adOptions,
               boolean isMockVersion, StringPairCallback listener);
}
