// Stand-in for the webdriver library's browser installer: hands out the one browser of this JVM.
package com.atlassian.webdriver.browsers;

import com.atlassian.webdriver.AtlassianWebDriver;

public enum WebDriverBrowserAutoInstall {
    INSTANCE;

    private AtlassianWebDriver driver;

    /** The browser shared by every tested product of this JVM; quit when the JVM exits. */
    public synchronized AtlassianWebDriver getDriver() {
        if (driver == null) {
            final AtlassianWebDriver created = new AtlassianWebDriver();
            Runtime.getRuntime().addShutdownHook(new Thread(created::quit));
            driver = created;
        }
        return driver;
    }
}
