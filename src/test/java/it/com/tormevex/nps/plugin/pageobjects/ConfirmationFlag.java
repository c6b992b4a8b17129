/*
 * Page object for the confirmation flag shown in the page header, which a test can close or wait
 * for.
 */
package it.com.tormevex.nps.plugin.pageobjects;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.google.inject.Inject;

public class ConfirmationFlag {

    @Inject
    private PageBinder pageBinder;

    @ElementBy(id = "nps-header-confirmation")
    PageElement notification;

    @ElementBy(cssSelector = "#nps-header-confirmation .icon-close")
    PageElement closeNotificationButton;

    public void closeNotification() {
        closeNotificationButton.click();
    }

    /**
     * Uses the slow-page-load timeout rather than the default, giving the flag longer to appear
     * before the condition fails.
     */
    public TimedCondition isVisible() {
        return notification.withTimeout(TimeoutType.SLOW_PAGE_LOAD).timed().isVisible();
    }
}
