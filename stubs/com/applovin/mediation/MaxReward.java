// Stand-in for AppLovin MAX's MaxReward: the reward a rewarded ad grants.
package com.applovin.mediation;

/**
 * AppLovin MAX's MaxReward has getLabel and getAmount; this stub has neither.
 */
public interface MaxReward {
}
