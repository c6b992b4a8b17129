// Stand-in for the Confluence test library's REST client: talks to the stand-in host's Confluence.
package com.atlassian.confluence.test.rest.api;

public class ConfluenceRestClient {
    private final String baseUrl;

    public ConfluenceRestClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ConfluenceRestSession getAdminSession() {
        return new ConfluenceRestSession(baseUrl);
    }
}
