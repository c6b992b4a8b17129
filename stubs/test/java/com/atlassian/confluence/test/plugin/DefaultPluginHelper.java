// Stand-in for the Confluence test library's DefaultPluginHelper: enables and disables installed plugins.
package com.atlassian.confluence.test.plugin;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;

public class DefaultPluginHelper {
    private final ConfluenceRpcClient rpcClient;

    public DefaultPluginHelper(ConfluenceRpcClient rpcClient, ConfluenceRestClient restClient) {
        this.rpcClient = rpcClient;
    }

    public void enablePlugin(SimplePlugin plugin) {
        rpcClient.getAdminSession().getPluginComponent().setPluginEnabled(plugin, true);
    }

    public void disablePlugin(SimplePlugin plugin) {
        rpcClient.getAdminSession().getPluginComponent().setPluginEnabled(plugin, false);
    }
}
