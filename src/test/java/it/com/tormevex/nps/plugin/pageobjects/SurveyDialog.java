/*
 * Page object for the survey dialog and the contact form that follows it, bound by
 * NotificationFlag once the dialog is present. Fixed fields are found by id. Rank and role
 * controls are looked up on demand through the injected finder, using the value passed in.
 */
package it.com.tormevex.nps.plugin.pageobjects;

import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.google.inject.Inject;

import org.openqa.selenium.By;

public class SurveyDialog {

    public static final String SURVEY_DIALOG_ID = "nps-survey-dialog";
    public static final String DISABLED = "disabled";
    public static final String RANK_ID_PREFIX = "nps-rank-";

    @Inject
    private PageElementFinder pageElementFinder;

    @ElementBy(id = SURVEY_DIALOG_ID)
    PageElement dialog;

    @ElementBy(id = "nps-role")
    PageElement roleDropdownMenu;

    @ElementBy(id = "nps-comment")
    PageElement commentTextarea;

    @ElementBy(id = "nps-cancel-button")
    PageElement cancelLink;

    @ElementBy(id = "nps-send-button")
    PageElement sendButton;

    @ElementBy(id = "nps-contact-dialog")
    PageElement contactDialog;

    @ElementBy(id = "nps-contact-name")
    PageElement contactName;

    @ElementBy(id = "nps-contact-email")
    PageElement contactEmail;

    @ElementBy(id = "nps-done-button")
    PageElement doneButton;

    public void waitUntilPresent() {
        Poller.waitUntilTrue(isPresentTimed());
    }

    public TimedCondition isPresentTimed() {
        return dialog.timed().isPresent();
    }

    /**
     * Waits for the send button to become enabled first, so the click is not made while the form
     * still holds it disabled.
     */
    public void sendSurvey() {
        Poller.waitUntilTrue(sendButton.timed().isEnabled());
        sendButton.click();
    }

    public void cancelSurvey() {
        cancelLink.click();
    }

    public void sendContactDetails() {
        doneButton.click();
    }

    /**
     * The element id is the prefix plus the given text, so "7" clicks the element with id
     * nps-rank-7.
     */
    public void chooseRank(String rankNumber) {
        pageElementFinder.find(By.id(RANK_ID_PREFIX + rankNumber)).click();
    }

    /**
     * Matches an option by its value attribute across the whole page, not only within the dialog.
     */
    public void chooseRole(String role) {
        pageElementFinder.find(By.cssSelector("option[value='" + role + "']")).select();
    }

    public void writeComment(String comment) {
        commentTextarea.type(comment);
    }

    public void writeName(String name) {
        contactName.type(name);
    }

    public void writeEmail(String email) {
        contactEmail.type(email);
    }

    /**
     * True only when the disabled attribute equals "true"; any other value reads as not disabled.
     */
    public boolean isSendButtonDisabled() {
        return sendButton.hasAttribute(DISABLED, "true");
    }

    /**
     * Checks presence once without waiting, unlike isPresentTimed.
     */
    public boolean onContactPage() {
        return contactDialog.isPresent();
    }
}
