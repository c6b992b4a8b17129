// Stand-in for SAL's DarkFeatureManager: the host's site-wide dark features.
package com.atlassian.sal.api.features;

public interface DarkFeatureManager {
    boolean isFeatureEnabledForAllUsers(String featureKey);
}
