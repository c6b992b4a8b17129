// Stand-in for the Bamboo test library's environment data: where the tested Bamboo lives.
package com.atlassian.bamboo.webdriver;

import standin.host.ProductHost;

public class WebDriverTestEnvironmentData {
    private final String baseUrl;

    public WebDriverTestEnvironmentData() {
        ProductHost.start();
        this.baseUrl = ProductHost.baseUrl("bamboo");
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
