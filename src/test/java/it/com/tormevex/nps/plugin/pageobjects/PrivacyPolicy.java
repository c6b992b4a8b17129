/*
 * Page object for the privacy policy update message and its acknowledge button.
 */
package it.com.tormevex.nps.plugin.pageobjects;

import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

public class PrivacyPolicy {

    @ElementBy(id = "policy-update-message")
    PageElement policyUpdateMessage;

    @ElementBy(id = "policy-update-acknowledge")
    PageElement acknowledgePolicyButton;

    /**
     * Returns only after the message stops being visible, so a test can go on without racing the
     * message's removal.
     */
    public void acknowledgePrivacyPolicy() {
        acknowledgePolicyButton.click();
        Poller.waitUntilFalse(policyUpdateMessage.timed().isVisible());
    }

    public TimedCondition isVisible() {
        return policyUpdateMessage.timed().isVisible();
    }
}
