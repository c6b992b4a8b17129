// Stand-in for the webdriver testing library's SessionCleanupRule: every test starts with no cookies,
// so logged out of every product.
package com.atlassian.webdriver.testing.rule;

import com.atlassian.webdriver.AtlassianWebDriver;

import org.junit.rules.ExternalResource;
import org.openqa.selenium.WebDriver;

public class SessionCleanupRule extends ExternalResource {
    private final WebDriver driver;

    public SessionCleanupRule(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    protected void before() {
        if (driver instanceof AtlassianWebDriver) {
            ((AtlassianWebDriver) driver).clearAllCookies();
        } else {
            driver.manage().deleteAllCookies();
        }
    }
}
