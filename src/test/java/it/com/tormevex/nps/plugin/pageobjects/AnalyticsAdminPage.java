/*
 * Page object for the analytics configuration screen, reached at a URL relative to the product
 * base. Setters click or select form controls, and saveForm submits and blocks until the
 * config-updated message shows. As a result, enableAnalytics and disableAnalytics return only
 * after the change is saved. Methods returning boolean read the element once, while those
 * returning TimedCondition let the caller wait.
 */
package it.com.tormevex.nps.plugin.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

public class AnalyticsAdminPage implements Page {
    private static final String URI = "/plugins/servlet/analytics/configuration";
    private static final String ANALYTICS_ENABLE_FORM = "analytics-enable-form";
    private static final String ANALYTICS_ENABLED_RADIO_BUTTON = "enable-analytics";
    private static final String ANALYTICS_DISABLED_RADIO_BUTTON = "disable-analytics";
    private static final String NPS_CHECKBOX = "enable-nps";
    private static final String SAVE_BUTTON = "analytics-submit";
    private static final String PREVIEW_LINK = "nps-preview";
    private static final String CONFIG_UPDATED_MESSAGE = "config-updated";

    @ElementBy(id = ANALYTICS_ENABLE_FORM)
    private PageElement analyticsEnableForm;

    @ElementBy(id = ANALYTICS_ENABLED_RADIO_BUTTON)
    private PageElement analyticsEnabledRadioButton;

    @ElementBy(id = ANALYTICS_DISABLED_RADIO_BUTTON)
    private PageElement analyticsDisabledRadioButton;

    @ElementBy(id = NPS_CHECKBOX)
    private PageElement npsCheckbox;

    @ElementBy(id = SAVE_BUTTON)
    private PageElement saveButton;

    @ElementBy(id = PREVIEW_LINK)
    private PageElement previewLink;

    @ElementBy(id = CONFIG_UPDATED_MESSAGE)
    private PageElement configUpdated;

    public void selectNpsCheckbox() {
        npsCheckbox.click();
    }

    public boolean isNpsCheckboxSelected() {
        return npsCheckbox.isSelected();
    }

    public boolean isNpsCheckboxEnabled() {
        return npsCheckbox.isEnabled();
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabledRadioButton.isSelected();
    }

    /**
     * Blocks with the default timeout until the confirmation message is visible; if it never
     * appears the poller fails with an assertion error.
     */
    public void saveForm() {
        saveButton.click();
        Poller.waitUntilTrue(configUpdated.timed().isVisible());
    }

    /**
     * Unlike disableAnalytics, this only changes the radio selection and leaves saving to the
     * caller.
     */
    public void selectAnalyticsDisabledRadioButton() {
        analyticsDisabledRadioButton.select();
    }

    public void enableAnalytics() {
        analyticsEnabledRadioButton.select();
        saveForm();
    }

    public void disableAnalytics() {
        analyticsDisabledRadioButton.select();
        saveForm();
    }

    public void clickPreviewLink() {
        previewLink.click();
    }

    public TimedCondition isNpsCheckboxPresent() {
        return npsCheckbox.timed().isPresent();
    }

    /**
     * Presence of the enable form serves as the check that the browser is on this page.
     */
    public TimedCondition onAnalyticsAdminPage() {
        return analyticsEnableForm.timed().isPresent();
    }

    @Override
    public String getUrl() {
        return URI;
    }
}
