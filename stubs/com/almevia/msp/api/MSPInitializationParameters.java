// Stand-in for the MSP ad SDK (see README): what the app hands to MSP.init.
package com.almevia.msp.api;

import java.util.Map;

public interface MSPInitializationParameters {
    Map<String, Object> getParameters();

    String getPrebidAPIKey();

    String getPrebidHostUrl();

    int getOrgId();

    int getAppId();

    String getConsentString();

    boolean hasUserConsent();

    boolean isAgeRestrictedUser();

    boolean isDoNotSell();

    boolean isInTestMode();
}
