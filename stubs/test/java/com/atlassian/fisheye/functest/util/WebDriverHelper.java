// Stand-in for the FishEye test library's WebDriverHelper: the browser, the base URL and the PageBinder
// of the tested FishEye/Crucible.
package com.atlassian.fisheye.functest.util;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.AtlassianWebDriver;

public interface WebDriverHelper {
    PageBinder getPageBinder();

    AtlassianWebDriver getDriver();

    String getBaseUrl();
}
