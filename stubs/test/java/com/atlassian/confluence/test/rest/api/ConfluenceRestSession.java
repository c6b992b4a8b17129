// Stand-in for the Confluence test library's REST session: admin calls to the stand-in host's Confluence.
package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.test.rest.HostRestClient;

import java.util.Collections;

public class ConfluenceRestSession {
    private final HostRestClient rest;

    ConfluenceRestSession(String baseUrl) {
        this.rest = HostRestClient.asAdmin(baseUrl);
    }

    public DarkFeatureComponent getDarkFeatureComponent() {
        return new DarkFeatureComponent();
    }

    public PluginSettingsRest getPluginSettingsRest() {
        return new PluginSettingsRest();
    }

    public UserComponent getUserComponent() {
        return new UserComponent();
    }

    public class DarkFeatureComponent {
        public void enableSiteFeatures(String... featureKeys) {
            for (String featureKey : featureKeys) {
                rest.put("/rest/backdoor/1.0/darkFeatures/" + featureKey, Collections.emptyMap());
            }
        }

        public void disableSiteFeature(String featureKey) {
            rest.delete("/rest/backdoor/1.0/darkFeatures/" + featureKey);
        }
    }

    public class PluginSettingsRest {
        /** Sets a global plugin setting. */
        public void put(String key, String value) {
            rest.put("/rest-service-fecru/admin/pluginsettings/global/" + key, Collections.singletonMap("value", value));
        }
    }

    public class UserComponent {
        /** Creates a regular user. */
        public void create(UserWithDetails user) {
            rest.put("/rest/backdoor/1.0/users/" + user.getUsername(),
                    Collections.singletonMap("password", user.getPassword()));
        }
    }
}
