// Stand-in for the pageobjects library's ProductInstance: where a tested product lives.
package com.atlassian.pageobjects;

public final class ProductInstance {
    private final String baseUrl;

    public ProductInstance(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** e.g. "http://localhost:1990/bitbucket" (no trailing slash). */
    public String getBaseUrl() {
        return baseUrl;
    }
}
