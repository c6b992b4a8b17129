// Stand-in for the pageobjects library's PageElementFinder: gives lazily found elements.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Offers only find(By); the library's finder also has findAll.
 */
public class PageElementFinder {
    private final WebDriver driver;
    private final Timeouts timeouts;

    public PageElementFinder(WebDriver driver, Timeouts timeouts) {
        this.driver = driver;
        this.timeouts = timeouts;
    }

    public PageElement find(By by) {
        return new WebDriverElement(driver, by, timeouts, TimeoutType.DEFAULT);
    }
}
