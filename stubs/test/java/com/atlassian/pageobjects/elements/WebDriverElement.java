// Stand-in for the pageobjects library's WebDriver-backed PageElement: looks its element up on every call,
// so page loads never make it stale, and waits for it before acting.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Implements only a few of the library's PageElement operations; the library's element also offers
 * getText, getValue, getAttribute, find and more.
 */
public class WebDriverElement implements PageElement {
    private final WebDriver driver;
    private final By by;
    private final Timeouts timeouts;
    private final TimeoutType timeoutType;

    public WebDriverElement(WebDriver driver, By by, Timeouts timeouts, TimeoutType timeoutType) {
        this.driver = driver;
        this.by = by;
        this.timeouts = timeouts;
        this.timeoutType = timeoutType;
    }

    @Override
    public PageElement click() {
        act(true, WebElement::click);
        return this;
    }

    @Override
    public PageElement select() {
        act(true, element -> {
            if (!element.isSelected()) {
                element.click();
            }
        });
        return this;
    }

    @Override
    public PageElement type(CharSequence... text) {
        act(true, element -> element.sendKeys(text));
        return this;
    }

    @Override
    public PageElement clear() {
        act(true, WebElement::clear);
        return this;
    }

    @Override
    public boolean isSelected() {
        return waitFor(false).isSelected();
    }

    @Override
    public boolean isEnabled() {
        return waitFor(false).isEnabled();
    }

    @Override
    public boolean isPresent() {
        return findNow() != null;
    }

    @Override
    public boolean hasAttribute(String name, String value) {
        return value.equals(waitFor(false).getAttribute(name));
    }

    /**
     * Only present, visible and enabled conditions are given here; the library's TimedElement also
     * has hasText, hasClass, hasAttribute and others.
     */
    @Override
    public TimedElement timed() {
        return new TimedElement() {
            @Override
            public TimedCondition isPresent() {
                return condition("present", element -> true);
            }

            @Override
            public TimedCondition isVisible() {
                return condition("visible", WebElement::isDisplayed);
            }

            @Override
            public TimedCondition isEnabled() {
                return condition("enabled", WebElement::isEnabled);
            }
        };
    }

    @Override
    public PageElement withTimeout(TimeoutType type) {
        return new WebDriverElement(driver, by, timeouts, type);
    }

    @Override
    public String toString() {
        return "element " + by;
    }

    private TimedCondition condition(String state, Predicate<WebElement> test) {
        return Conditions.forSupplier(timeouts.timeoutFor(timeoutType), this + " is " + state, () -> {
            WebElement element = findNow();
            try {
                return element != null && test.test(element);
            } catch (StaleElementReferenceException e) {
                return false;
            }
        });
    }

    private WebElement findNow() {
        List<WebElement> elements = driver.findElements(by);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /** Finds the element, waiting up to the timeout for it to be present (and visible, if asked). */
    private WebElement waitFor(boolean visible) {
        long timeout = timeouts.timeoutFor(timeoutType);
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            WebElement element = findNow();
            try {
                if (element != null && (!visible || element.isDisplayed())) {
                    return element;
                }
            } catch (StaleElementReferenceException e) {
                // the page changed under us: look again
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new NoSuchElementException(this + (element == null ? " was not present" : " was not visible")
                        + " within " + timeout + " ms");
            }
            pause();
        }
    }

    /** Waits for the element and acts on it, looking it up again if the page replaced it meanwhile. */
    private void act(boolean visible, Consumer<WebElement> action) {
        long deadline = System.currentTimeMillis() + timeouts.timeoutFor(timeoutType);
        while (true) {
            try {
                action.accept(waitFor(visible));
                return;
            } catch (StaleElementReferenceException e) {
                if (System.currentTimeMillis() >= deadline) {
                    throw e;
                }
                pause();
            }
        }
    }

    private void pause() {
        try {
            Thread.sleep(timeouts.timeoutFor(TimeoutType.EVALUATION_INTERVAL));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + this, e);
        }
    }
}
