// Stand-in for the FishEye test library's SimpleWebDriverHelper: the tested FishEye/Crucible at a given base URL.
package com.atlassian.fisheye.functest.util;

import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.pageobjects.WebDriverTestedProduct;

import standin.host.ProductHost;

public class SimpleWebDriverHelper extends WebDriverTestedProduct implements WebDriverHelper {
    private SimpleWebDriverHelper(AtlassianWebDriver driver, String baseUrl) {
        super(driver, baseUrl);
    }

    /** Starts the stand-in host, then drives the FishEye at baseUrl with the given browser. */
    public static SimpleWebDriverHelper create(AtlassianWebDriver driver, String baseUrl) {
        ProductHost.start();
        return new SimpleWebDriverHelper(driver, baseUrl);
    }

    @Override
    public AtlassianWebDriver getDriver() {
        return getTester().getDriver();
    }

    @Override
    public String getBaseUrl() {
        return getProductInstance().getBaseUrl();
    }
}
