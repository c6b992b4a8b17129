/*
 * Page object for the header flag that invites a user to take the survey. Its buttons open the
 * survey, close the flag or dismiss the survey for good.
 */
package it.com.tormevex.nps.plugin.pageobjects;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.google.inject.Inject;

public class NotificationFlag {

    @Inject
    private PageBinder pageBinder;

    @ElementBy(id = "nps-header-notification")
    PageElement notification;

    @ElementBy(id = "nps-header-notification-open-survey")
    PageElement launchSurveyButton;

    @ElementBy(cssSelector = "#nps-header-notification .icon-close")
    PageElement closeNotificationButton;

    @ElementBy(id = "nps-header-notification-dismiss-survey")
    PageElement dismissForeverLink;

    @ElementBy (id = "nps-survey-dialog")
    PageElement surveyDialog;

    /**
     * Waits until the dialog element is in the page before binding, so the returned SurveyDialog
     * has its elements injected against a present dialog. clickButtonToOpenSurveyDialog only
     * clicks and leaves any waiting to the caller.
     */
    public SurveyDialog openSurveyDialog() {
        clickButtonToOpenSurveyDialog();
        Poller.waitUntilTrue(surveyDialog.timed().isPresent());
        return pageBinder.bind(SurveyDialog.class);
    }

    public void clickButtonToOpenSurveyDialog() {
        launchSurveyButton.click();
    }

    public void closeNotification() {
        closeNotificationButton.click();
    }

    public void clickDismissForeverLink() {
        dismissForeverLink.click();
    }

    /**
     * A timed condition, so a test can wait for the link to show or assert it stays hidden.
     */
    public TimedCondition isDismissForeverLinkVisible() {
        return dismissForeverLink.timed().isVisible();
    }

    public TimedCondition isVisible() {
        return notification.timed().isVisible();
    }
}
