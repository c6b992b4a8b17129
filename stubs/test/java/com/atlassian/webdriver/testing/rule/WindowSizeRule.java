// Stand-in for the webdriver testing library's WindowSizeRule: sizes the browser window from @WindowSize.
package com.atlassian.webdriver.testing.rule;

import com.atlassian.webdriver.testing.annotation.WindowSize;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;

public class WindowSizeRule implements TestRule {
    private static final Dimension DEFAULT_SIZE = new Dimension(1920, 1080);

    private final WebDriver driver;

    public WindowSizeRule(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                driver.manage().window().setSize(sizeFor(description));
                base.evaluate();
            }
        };
    }

    private static Dimension sizeFor(Description description) {
        WindowSize size = description.getAnnotation(WindowSize.class);
        if (size == null && description.getTestClass() != null) {
            size = description.getTestClass().getAnnotation(WindowSize.class);
        }
        return size == null ? DEFAULT_SIZE : new Dimension(size.width(), size.height());
    }
}
