// Stand-in for the Bamboo test library's BackdoorRule: reaches Bamboo's backdoor REST on the stand-in host.
package com.atlassian.bamboo.testutils.junit.rule;

import com.atlassian.bamboo.webdriver.WebDriverTestEnvironmentData;
import com.atlassian.test.rest.HostRestClient;

import java.util.Collections;

import org.junit.rules.ExternalResource;

public class BackdoorRule extends ExternalResource {
    private static final String BACKDOOR = "/rest/backdoor/1.0";

    private final HostRestClient rest;

    public BackdoorRule(WebDriverTestEnvironmentData environmentData) {
        this.rest = HostRestClient.asAdmin(environmentData.getBaseUrl());
    }

    public DarkFeatures darkFeatures() {
        return new DarkFeatures();
    }

    public GlobalPermissions globalPermissions() {
        return new GlobalPermissions();
    }

    public class DarkFeatures {
        public void enable(String featureKey) throws Exception {
            rest.put(BACKDOOR + "/darkFeatures/" + featureKey, Collections.emptyMap());
        }

        public void disable(String featureKey) throws Exception {
            rest.delete(BACKDOOR + "/darkFeatures/" + featureKey);
        }
    }

    public class GlobalPermissions {
        public void setAnonymousAccess(boolean enabled) {
            rest.put(BACKDOOR + "/anonymousAccess", Collections.singletonMap("enabled", enabled));
        }
    }
}
