// Stand-in for the Confluence test library's RPC session: admin calls to the stand-in host's Confluence,
// made over the host's REST.
package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.test.plugin.SimplePlugin;
import com.atlassian.test.rest.HostRestClient;

import java.util.Collections;

public class ConfluenceRpcSession {
    private static final String UPM_PLUGIN_TYPE = "application/vnd.atl.plugins.plugin+json";

    private final HostRestClient rest;

    ConfluenceRpcSession(String baseUrl) {
        this.rest = HostRestClient.asAdmin(baseUrl);
    }

    public SystemComponent getSystemComponent() {
        return new SystemComponent();
    }

    public PluginComponent getPluginComponent() {
        return new PluginComponent();
    }

    public class SystemComponent {
        public void enableAnonymousAccess() {
            setAnonymousAccess(true);
        }

        public void disableAnonymousAccess() {
            setAnonymousAccess(false);
        }

        private void setAnonymousAccess(boolean enabled) {
            rest.put("/rest/backdoor/1.0/anonymousAccess", Collections.singletonMap("enabled", enabled));
        }
    }

    public class PluginComponent {
        public boolean isPluginInstalled(SimplePlugin plugin) {
            return rest.getStatus(path(plugin)) == 200;
        }

        public void setPluginEnabled(SimplePlugin plugin, boolean enabled) {
            rest.put(path(plugin), UPM_PLUGIN_TYPE, Collections.singletonMap("enabled", enabled));
        }

        private String path(SimplePlugin plugin) {
            return "/rest/plugins/1.0/" + plugin.getKey() + "-key";
        }
    }
}
