// Stand-in for the Confluence test library's RPC client: talks to the stand-in host's Confluence (over REST).
package com.atlassian.confluence.test.rpc.api;

public class ConfluenceRpcClient {
    private final String baseUrl;

    public ConfluenceRpcClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ConfluenceRpcSession getAdminSession() {
        return new ConfluenceRpcSession(baseUrl);
    }
}
