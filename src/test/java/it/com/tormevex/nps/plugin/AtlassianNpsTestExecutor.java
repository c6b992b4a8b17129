package it.com.tormevex.nps.plugin;

import com.atlassian.fugue.Option;
import com.atlassian.pageobjects.PageBinder;
import com.google.common.base.Supplier;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import it.com.tormevex.nps.plugin.pageobjects.AcknowledgementFlag;
import it.com.tormevex.nps.plugin.pageobjects.AnalyticsAdminPage;
import it.com.tormevex.nps.plugin.pageobjects.ConfirmationFlag;
import it.com.tormevex.nps.plugin.pageobjects.NotificationFlag;
import it.com.tormevex.nps.plugin.pageobjects.PrivacyPolicy;
import it.com.tormevex.nps.plugin.pageobjects.SurveyDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.time.DateUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.openqa.selenium.JavascriptExecutor;

import static com.atlassian.fugue.Option.none;
import static com.atlassian.fugue.Option.some;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static junit.framework.TestCase.assertFalse;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@JsonIgnoreProperties
public class AtlassianNpsTestExecutor {
    // Used for setting the values in local storage
    private static final String SET_LOCAL_STORAGE_VARIABLE = "localStorage.setItem('nps-' + arguments[0] + '-' + arguments[1], arguments[2]);";
    private static final String RESET_LOCAL_STORAGE = "localStorage.clear();";

    // Used to store analytics events
    private static final String EVENT_INTERCEPTOR_SCRIPT = "eventData = []; AJS.bind(\"analyticsEvent\", function (e, data) { if (data.name.indexOf(\"nps\") > -1) { eventData.unshift(data); } });";

    // Used to retrieve event details
    private static final String RETRIEVE_EVENT_DATA_SCRIPT = "return eventData;";

    private static final String SAMPLE_ROLE = "product-manager";
    private static final String SAMPLE_RANK = "9";
    private static final String SAMPLE_NAME = "Isabelle";
    private static final String SAMPLE_EMAIL = "email@example.com";
    private static final String SAMPLE_COMMENT = "This is my comment.";

    private final PageBinder pageBinder;
    private final JavascriptExecutor javascriptExecutor;
    private final TestedProductHelper product;

    public AtlassianNpsTestExecutor(PageBinder pageBinder,
                                    JavascriptExecutor javascriptExecutor,
                                    TestedProductHelper testedProductHelper) {
        this.pageBinder = pageBinder;
        this.javascriptExecutor = javascriptExecutor;
        this.product = testedProductHelper;
    }

    public void setUp() {
        // Runs before login, so the browser's storage is cleared on whatever page it currently
        // shows.
        clearNpsConfigValues();

        if (!product.isCloudInstance()) {
            product.acknowledgeChangesToPrivacyPolicy(true);
            product.acknowledgeNPSIsInstalled(true);
            product.setNpsEnabled(true);
            // Set the analytics last upload timestamp to now
            product.setAnalyticsLastUploadDate((new SimpleDateFormat()).format(new Date()));
        }

        // localStorage is per origin, so the browser must be on a product page before the values
        // are written.
        product.logInAndVisitHomePage();
        setNpsConfigValues();
        // Reloaded so the page scripts start with the values just written.
        product.visitHomePage();

        // Must come after the last navigation in setUp; otherwise the reload would drop the
        // handler.
        runScriptInterceptor();
    }

    /**
     * Runs whether or not a test enabled anonymous access, so every test ends with it disabled,
     * then resets server and browser state.
     */
    public void tearDown() {
        product.disableAnonymousAccess();
        clearNpsConfigValues();
    }


        /*--------------------------------
            Functional tests.
          --------------------------------*/


    /**
     * Called in a few functional tests to make sure events
     * can be returned, otherwise both the event tests and the functional tests
     * would fail!
     */
    public void runScriptInterceptor() {
        // The handler and the eventData array live in the page, so every navigation discards them.
        // Run this again after each page load and before the action whose events are read. Running
        // it also empties eventData.
        javascriptExecutor.executeScript(EVENT_INTERCEPTOR_SCRIPT);
    }

    /**
     * Checks that when the dark feature 'atlassian.nps.survey.disabled'
     * is enabled, no notification is ever shown.
     */
    public void testEnablingDarkFeaturePreventsSurveys() {
        // Only RuntimeExceptions from the feature calls are converted. The AssertionError from the
        // visibility check is not a RuntimeException and propagates unchanged.
        try {
            // Disabled first so the enable below starts from a known off state.
            product.disableSiteFeature("atlassian.nps.survey.disabled");
            product.enableSiteFeature("atlassian.nps.survey.disabled");
            product.visitHomePage();

            assertNotificationFlagNeverVisible(none(NotificationFlag.class), some("Notification should not be displayed when dark feature is disabled."));

            // Only reached when the assertion passes, so a failure leaves the feature enabled.
            product.disableSiteFeature("atlassian.nps.survey.disabled");
        } catch (final RuntimeException re) {
            throw new AssertionError("Enabling/disabling the dark feature failed.");
        }
    }


    /**
     * Checks that the notification is not displayed if the next survey date is in the future.
     */
    public void testNotificationNotShownIfSurveyDateIsInTheFuture() {
        // Clear and set the existing config show the notification is disabled for this test.
        clearNpsConfigValues();
        // Re-arms the survey and sets nextSurveyDate to now, so the future date must be written
        // after this call or it would be overwritten.
        setNpsConfigValues();

        // Exactly one day after the current time, in epoch milliseconds.
        long futureDate = DateUtils.addDays(new Date(), 1).getTime();
        setNextSurveyDate(futureDate);
        product.visitHomePage();
        assertNotificationFlagNeverVisible(none(NotificationFlag.class), some("Notification should not be displayed if survey date is tomorrow."));
    }

    /*
    Notification flag logic
     */

    /**
     * Checks that the notification is dismissed and does not show up again after closing a page.
     */
    public void testNotificationDoesNotShowOnNextPageLoadWhenCancelled() {
        NotificationFlag notificationFlag = getNotificationFlag();
        notificationFlag.closeNotification();
        waitUntilFalse("Notification flag should have been dismissed.", notificationFlag.isVisible());
        product.visitHomePage();
        assertNotificationFlagNeverVisible(some(notificationFlag), some("Notification should not be re-displayed when closed by user."));
    }

    /**
     * Checks that cancelling the notification fires the two cancel events.
     */
    public void testCancelNotificationFiresEvent() {
        NotificationFlag notificationFlag = getNotificationFlag();
        notificationFlag.closeNotification();
        waitUntilFalse("Notification flag should have been dismissed.", notificationFlag.isVisible());

        // The first event should have the next survey date set to be a date in the future
        assertEquals("A nps.survey.schedule event should be fired when closing the notification flag.", "nps.survey.schedule", getEventName(0));
        // Index 0 is the newest event, so the schedule event is fired after the cancel event
        // checked at index 1.
        final Map eventProperties = getEventProperties(0);
        assertEquals(product.getProductName().toLowerCase(), eventProperties.get("product"));
        // The value is cast to String, so this needs nextSurveyDate to arrive as a string;
        // newlines are stripped before parsing it as epoch millis.
        assertTrue("The next survey date should be in the future.", Long.parseLong(((String) getEventProperties(0).get("nextSurveyDate")).replaceAll("\\n", "")) > (new Date().getTime()));

        // Index 1 is the event before the newest one, so cancel comes before schedule.
        assertEquals("A nps.survey.cancel event should be fired when closing the notification flag.", "nps.survey.cancel", getEventName(1));
        final Map eventProperties1 = getEventProperties(1);
        assertEquals(product.getProductName().toLowerCase(), eventProperties1.get("product"));
        assertEquals("The cancel context should be 'notification' when closing the notification flag.", "notification", getEventContext("cancelContext", 1));
    }

    public void testOpenSurveyFiresEvent() {
        final NotificationFlag notificationFlag = getNotificationFlag(true);
        notificationFlag.openSurveyDialog();

        assertEquals("A nps.survey.schedule event should be fired when opening the survey.", "nps.survey.schedule", getEventName(0));
        final Map eventProperties = getEventProperties(0);
        assertEquals(product.getProductName().toLowerCase(), eventProperties.get("product"));
        // String.valueOf accepts nextSurveyDate whether it arrives as a number or a string.
        assertTrue("The next survey date should be in the future.", Long.parseLong(String.valueOf(eventProperties.get("nextSurveyDate")).replaceAll("\\n", "")) > (new Date().getTime()));

        assertEquals("A nps.survey.start event should be fired when opening the survey.", "nps.survey.start", getEventName(1));
        final Map eventProperties1 = getEventProperties(1);
        assertEquals(product.getProductName().toLowerCase(), eventProperties1.get("product"));
    }

    /**
     * Simulates cancelling a survey after it has opened, and checks that the event is fired.
     */
    public void testCancelSurveyFiresEvent() {
        final NotificationFlag notificationFlag = getNotificationFlag();
        final SurveyDialog surveyDialog = notificationFlag.openSurveyDialog();

        surveyDialog.cancelSurvey();
        assertEquals("A nps.survey.cancel event should be fired when cancelling the survey.", "nps.survey.cancel", getEventName());
        assertEquals("The cancel context should be 'click' when clicking the cancel button to close the survey.", "click", getEventContext("cancelContext"));
        final Map eventProperties = getEventProperties();
        assertEquals(product.getProductName().toLowerCase(), eventProperties.get("product"));
    }

    /**
     * Checks that the submit button cannot be used unless the required input is filled.
     */
    public void testDisallowSubmitWithoutInput() {
        final NotificationFlag notificationFlag = getNotificationFlag();
        SurveyDialog surveyDialog = notificationFlag.openSurveyDialog();
        // Neither rank alone nor nothing is enough; rank and role together enable sending, and the
        // comment is optional.
        assertTrue("Submit button should be disabled until required input is entered.", surveyDialog.isSendButtonDisabled());

        surveyDialog.chooseRank(SAMPLE_RANK);
        assertTrue("Submit button should be disabled until required input is entered.", surveyDialog.isSendButtonDisabled());

        surveyDialog.chooseRole(SAMPLE_ROLE);
        assertFalse("Submit button should be enabled when required input is entered.", surveyDialog.isSendButtonDisabled());
    }

    /**
     * Checks that the notification is not displayed if anonymous access is enabled.
     */
    public void testNotificationNotShownWithAnonymousAccessEnabled() {
        product.enableAnonymousAccess();
        product.visitHomePage();
        assertNotificationFlagNeverVisible(none(NotificationFlag.class), some("Notification should not be displayed when anonymous access is enabled."));
    }

    /**
     * Checks that the notification is not displayed on the current page.
     */
    public void testNotificationNotShownOnCurrentPage() {
        assertNotificationFlagNeverVisible(none(NotificationFlag.class));
    }

    /**
     * Checks that the notification is not displayed on the login page.
     */
    public void testNotificationNotShownOnLoginPage() {
        NotificationFlag notificationFlag = getNotificationFlag();
        waitUntilTrue("Notification should be displayed when logged in.", notificationFlag.isVisible());
        notificationFlag.closeNotification();
        waitUntilFalse("Notification flag should have been dismissed.", notificationFlag.isVisible());
        product.logOut();

        // The survey date is reset to now after logging out, so the flag would be due; only the
        // logged-out state should keep it hidden.
        setNextSurveyDate(new Date().getTime());
        product.visitLogInPage();
        assertNotificationFlagNeverVisible(some(notificationFlag), some("Notification should not be displayed when logged out."));
    }

    /**
     * Checks that the opt out option shows after 3 consecutive cancellations, and that it
     * persists across page loads.
     */
    public void testOptOutOptionShownAndPersistsOverPageLoads() {
        NotificationFlag notificationFlag;

        // First 3 cancellations
        for (int i = 1; i <= 3; i++) {
            // Waits for the flag, because the opt-out link is checked on a flag that must already
            // be shown.
            notificationFlag = getNotificationFlag(true);
            waitUntilFalse("Survey should not show opt out option until 3 consecutive cancellations have been made.", notificationFlag.isDismissForeverLinkVisible());
            notificationFlag.closeNotification();
            waitUntilFalse("Notification flag should have been dismissed.", notificationFlag.isVisible());
            // Only the timing keys are overwritten, so other stored state about earlier
            // cancellations is left in place while the next notification is re-armed.
            setNpsConfigValues();
            product.visitHomePage();
        }

        // The opt out option should appear after the 3rd cancellation
        notificationFlag = getNotificationFlag(true);
        waitUntilTrue("Survey should show opt out option after 3 consecutive cancellations.", notificationFlag.isDismissForeverLinkVisible());

        product.visitHomePage();

        // The opt out option should persist across page loads
        notificationFlag = getNotificationFlag(true);
        waitUntilTrue("Survey should show opt out option across page loads.", notificationFlag.isDismissForeverLinkVisible());
    }

    /**
     * Checks that the opt out option shows after 3 consecutive cancellations, and that it
     * it prevents surveys from showing across page loads.
     */
    public void testOptOutOptionPreventsFutureSurveys() {
        NotificationFlag notificationFlag;

        // First 3 cancellations
        for (int i = 1; i <= 3; i++) {
            notificationFlag = getNotificationFlag(true);
            waitUntilFalse("Survey should not show opt out option until 3 consecutive cancellations have been made.", notificationFlag.isDismissForeverLinkVisible());
            notificationFlag.closeNotification();
            waitUntilFalse("Notification flag should have been dismissed.", notificationFlag.isVisible());
            setNpsConfigValues();
            product.visitHomePage();
        }

        // Re-armed once more before the fourth showing, on top of the re-arm at the end of the
        // loop.
        setNpsConfigValues();
        product.visitHomePage();

        // The opt out option should appear after the 3rd cancellation
        notificationFlag = getNotificationFlag(true);
        waitUntilTrue("Survey should show opt out option after 3 consecutive cancellations.", notificationFlag.isDismissForeverLinkVisible());

        // Dismiss the survey forever
        notificationFlag.clickDismissForeverLink();

        // Check that the user opts out by reloading the page and checking that no notification is displayed
        setNpsConfigValues();
        product.visitHomePage();
        notificationFlag = getNotificationFlag();
        assertNotificationFlagNeverVisible(some(notificationFlag), some("Survey should not be displayed after user has opted out."));
    }

    /**
     * Checks that the notification is hidden after appearing three times across page navigation.
     */
    public void testNotificationHiddenAfterThreeAppearances() {
        // Each pass must see the flag still visible after navigation; the fourth binding below
        // must then never become visible.
        for (int i = 1; i <= 3; i++) {
            final NotificationFlag notificationFlag = getNotificationFlag();
            waitUntilTrue("The notification should be displayed across page navigation.", notificationFlag.isVisible());
            product.visitHomePage();
        }

        final NotificationFlag notificationFlag = getNotificationFlag();
        assertNotificationFlagNeverVisible(some(notificationFlag), some("Notification should be hidden after remaining visible for 3 page changes."));
    }

    /*
     * Survey submission
     */

    /**
     * Checks that a survey can be submitted without any contact details.
     */
    public void testSubmitWithNoContactDetailsFiresEvent() {
        // Runs only on cloud; on server this returns without asserting anything.
        if (!product.isCloudInstance()) {
            return;
        }
        final SurveyDialog surveyDialog = launchAndCompleteFirstPageOfSurvey();
        surveyDialog.sendContactDetails();

        assertEquals("A nps.survey.submit event should be fired when finishing the survey.", "nps.survey.submit", getEventName());

        final Map eventProperties = getEventProperties();
        assertEquals(SAMPLE_ROLE, eventProperties.get("role"));
        // rank is compared through toString because the event may carry it as a number;
        // SAMPLE_RANK is the string "9".
        assertEquals(SAMPLE_RANK, eventProperties.get("rank").toString());
        assertEquals(product.getProductName().toLowerCase(), eventProperties.get("product"));
        assertEquals(SAMPLE_COMMENT, eventProperties.get("comment"));

        // A skipped contact field is absent from the event properties, so get returns null.
        assertEquals(null, eventProperties.get("name"));
        assertEquals(null, eventProperties.get("email"));
    }

    /**
     * Checks that a survey can be submitted by providing all contact details.
     */
    public void testSubmitWithContactDetailsFiresEvent() {
        if (!product.isCloudInstance()) {
            return;
        }
        final SurveyDialog surveyDialog = launchAndCompleteFirstPageOfSurvey();
        surveyDialog.writeName(SAMPLE_NAME);
        surveyDialog.writeEmail(SAMPLE_EMAIL);
        surveyDialog.sendContactDetails();

        assertEquals("A nps.survey.submit event should be fired when finishing the survey.", "nps.survey.submit", getEventName());

        final Map eventProperties = getEventProperties();
        assertEquals(SAMPLE_ROLE, eventProperties.get("role"));
        assertEquals(SAMPLE_RANK, eventProperties.get("rank").toString());
        assertEquals(product.getProductName().toLowerCase(), eventProperties.get("product"));
        assertEquals(SAMPLE_COMMENT, eventProperties.get("comment"));
        assertEquals(SAMPLE_NAME, eventProperties.get("name"));
        assertEquals(SAMPLE_EMAIL, eventProperties.get("email"));
    }

    /**
     * Checks that disabling the analytics plugin prevents the notification from showing.
     */
    public void testDisablingAnalyticsPluginPreventsSurveys() {
        // Server only. The plugin is re-enabled below only if the first assertion passes.
        if (product.isCloudInstance()) {
            return;
        }
        product.enableAnalyticsPlugin(false);
        product.visitHomePage();
        assertNotificationFlagNeverVisible(none(NotificationFlag.class), some("Notification should not be displayed when analytics is a disabled plugin."));

        // Enable the plugin again for tests after this
        product.enableAnalyticsPlugin(true);
        product.visitHomePage();

        waitUntilTrue("The notification can be displayed since analytics isn't a disabled plugin.", getNotificationFlag().isVisible());
    }

    /**
     * Checks that submitting the first page of the survey fires the submit event.
     */
    public void testSubmitFirstPageOfSurveyFiresEvent() {
        // Only applies to server instances
        if (product.isCloudInstance()) {
            return;
        }
        final SurveyDialog surveyDialog = getNotificationFlag(true).openSurveyDialog();
        surveyDialog.chooseRank(SAMPLE_RANK);
        surveyDialog.chooseRole(SAMPLE_ROLE);
        surveyDialog.writeComment(SAMPLE_COMMENT);
        surveyDialog.sendSurvey();

        assertEquals("A nps.survey.submit event should be fired when submitting the first page of the survey.", "nps.survey.submit", getEventName());

        final Map eventProperties = getEventProperties();
        assertEquals(SAMPLE_ROLE, eventProperties.get("role"));
        assertEquals(SAMPLE_RANK, eventProperties.get("rank").toString());
        assertEquals(product.getProductName().toLowerCase(), eventProperties.get("product"));
        assertEquals(SAMPLE_COMMENT, eventProperties.get("comment"));
    }




        /*------------------------------------------------------------------
            Integration tests
          ------------------------------------------------------------------*/

    public void testDisablingAnalyticsDisablesNpsCheckbox() {
        if (product.isCloudInstance()) {
            return;
        }
        logInAsSysadmin();
        product.visitAnalyticsAdminPage();
        AnalyticsAdminPage analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);
        analyticsAdminPage.onAnalyticsAdminPage();
        analyticsAdminPage.isNpsCheckboxPresent();

        analyticsAdminPage.selectAnalyticsDisabledRadioButton();
        assertFalse(analyticsAdminPage.isNpsCheckboxEnabled());
    }

    public void testNpsCheckboxShowsUpdatedState() {
        if (product.isCloudInstance()) {
            return;
        }
        setupAnalyticsAdminPageWithAnalyticsEnabled();
        product.visitAnalyticsAdminPage();

        // The admin page visit replaced the page that setUp instrumented, so events are only
        // captured if the interceptor is installed again here.
        runScriptInterceptor();

        AnalyticsAdminPage analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);

        // Get the initial state of the checkbox.
        final boolean initialState = analyticsAdminPage.isNpsCheckboxSelected();

        // Change the checkbox state and save the form.
        analyticsAdminPage.selectNpsCheckbox();
        analyticsAdminPage.saveForm();

        // Event should have been fired with the new state
        assertEquals("A nps.server.status.changed event should be fired when NPS is changed to be enabled/disabled.", "nps.server.status.changed", getEventName());
        final Map eventProperties = getEventProperties(0);
        // The Boolean from the event is compared with the boxed !initialState, so a string "true"
        // or "false" would not match.
        assertEquals(!initialState, eventProperties.get("enabled"));

        // Reloading the page should keep the updated state of the form
        product.visitAnalyticsAdminPage();
        analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);
        assertEquals(!initialState, analyticsAdminPage.isNpsCheckboxSelected());
    }

    /**
     * Checks that when visiting the admin page and clicking the 'Preview' link, the
     * notification survey should be displayed as a preview.
     */
    public void testSurveyDialogShownAsPreviewOnAdminPage() {
        if (product.isCloudInstance()) {
            return;
        }
        logInAsSysadmin();
        product.visitAnalyticsAdminPage();
        AnalyticsAdminPage analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);
        analyticsAdminPage.clickPreviewLink();
        waitUntilTrue("Survey dialog should be shown when the preview link is clicked.", getSurveyDialog().isPresentTimed());
    }

        /*
        NPS Inclusion Logic
         */

    public void testNPSCodeDoesNotLoadWhenAnalyticsDisabled() {
        if (product.isCloudInstance()) {
            return;
        }
        // Clears both acknowledgements so that changing analytics brings up the privacy policy
        // screen again.
        product.acknowledgeChangesToPrivacyPolicy(false);
        product.acknowledgeNPSIsInstalled(false);

        // disable analytics
        logInAsSysadmin();
        product.visitAnalyticsAdminPage();
        AnalyticsAdminPage analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);
        analyticsAdminPage.disableAnalytics();

        // Bound after disabling analytics, because that change is what brings up the policy
        // prompt.
        PrivacyPolicy privacyPolicy = pageBinder.bind(PrivacyPolicy.class);
        privacyPolicy.acknowledgePrivacyPolicy();

        // the acknowledgement screen shouldn't show
        product.visitAnalyticsAdminPage();
        waitUntilFalse("NPS acknowledgement flag should not show when analytics is disabled",
                getAcknowledgementFlag().isVisible());
        waitUntilFalse("NPS checkbox should not be present when analytics is disabled", analyticsAdminPage.isNpsCheckboxPresent());

        // Logs in again as the regular user on a new session and re-arms localStorage, so the flag
        // would be due if analytics allowed it.
        product.logOut();
        product.logInAndVisitHomePage();
        setNpsConfigValues();
        product.visitHomePage();

        // the notification shouldn't show when analytics is disabled
        assertNotificationFlagNeverVisible(none(NotificationFlag.class), some("Notification should not be displayed if analytics is disabled"));

        // re-enable analytics so that other tests will start on a known state
        logInAsSysadmin();
        product.visitAnalyticsAdminPage();
        analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);
        analyticsAdminPage.enableAnalytics();
    }

    public void testNPSCodeDoesNotLoadWhenPrivacyPolicyNotAcknowledged() {
        if (product.isCloudInstance()) {
            return;
        }
        product.acknowledgeChangesToPrivacyPolicy(false);
        product.acknowledgeNPSIsInstalled(false);

        // enable analytics
        logInAsSysadmin();
        product.visitAnalyticsAdminPage();
        AnalyticsAdminPage analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);
        analyticsAdminPage.enableAnalytics();

        PrivacyPolicy privacyPolicy = pageBinder.bind(PrivacyPolicy.class);
        // Enabling analytics with the policy unacknowledged must show the policy prompt while the
        // NPS checkbox stays absent.
        waitUntilTrue(privacyPolicy.isVisible());
        waitUntilFalse("NPS checkbox should not be present before NPS is acknowledged", analyticsAdminPage.isNpsCheckboxPresent());

        product.logOut();
        product.logInAndVisitHomePage();
        setNpsConfigValues();
        product.visitHomePage();

        // the notification shouldn't show when the privacy policy has not been acknowledged
        assertNotificationFlagNeverVisible(none(NotificationFlag.class), some("Notification should not be displayed if privacy policy not acknowledged"));
    }

    public void testNPSCodeDoesNotLoadWhenAnalyticsHasntUploadedDataRecently() {
        if (product.isCloudInstance()) {
            return;
        }
        // Change the analytics last upload timestamp so that it is 3 days ago
        final Date earlyDate = DateUtils.addDays(new Date(), -3);
        // Three days before now; formatted the same way as in setUp.
        product.setAnalyticsLastUploadDate((new SimpleDateFormat()).format(earlyDate));
        product.visitHomePage();

        assertNotificationFlagNeverVisible(none(NotificationFlag.class), some("Notification should not be displayed if analytics hasn't uploaded data recently"));
    }

    public void testNPSCodeLoadsWhenAnalyticsHasUploadedDataRecently() {
        if (product.isCloudInstance()) {
            return;
        }
        // Change the analytics last upload timestamp so that it is 1 day ago
        final Date earlyDate = DateUtils.addDays(new Date(), -1);
        // One day before now, in contrast to the three-day case above.
        product.setAnalyticsLastUploadDate((new SimpleDateFormat()).format(earlyDate));
        product.visitHomePage();

        waitUntilTrue("Notification should not be displayed if analytics hasn't uploaded data recently", getNotificationFlag().isVisible());
    }

    public void testNPSCodeDoesNotLoadWhenNPSDisabled() {
        if (product.isCloudInstance()) {
            return;
        }
        product.setNpsEnabled(false);
        product.visitHomePage();

        assertNotificationFlagNeverVisible(none(NotificationFlag.class), some("Notification should not be displayed if NPS status is disabled"));
    }

    public void testNPSCodeLoadsWhenNPSEnabled() {
        if (product.isCloudInstance()) {
            return;
        }
        product.setNpsEnabled(true);
        product.visitHomePage();

        waitUntilTrue("Notification should not be displayed if NPS status is enabled", getNotificationFlag().isVisible());
    }

    public void testNpsNotificationFlagIsShownIfNpsAcknowledgedAndEnabled() {
        if (product.isCloudInstance()) {
            return;
        }
        // All three prerequisites are set again before logging in afresh, so the flag must appear
        // on login and again after navigation.
        product.acknowledgeChangesToPrivacyPolicy(true);
        product.acknowledgeNPSIsInstalled(true);
        product.setNpsEnabled(true);
        product.logOut();
        product.logInAndVisitHomePage();

        waitUntilTrue("Notification should be displayed if analytics is enabled and privacy policy accepted",
                getNotificationFlag().isVisible());

        product.visitHomePage();

        waitUntilTrue("Notification should be displayed if analytics is enabled and privacy policy accepted",
                getNotificationFlag().isVisible());
    }

    public void testWeAreGatheringFeedbackNotificationShowsWhenPrivacyPolicyIsAccepted() {
        if (product.isCloudInstance()) {
            return;
        }
        product.acknowledgeChangesToPrivacyPolicy(false);
        product.acknowledgeNPSIsInstalled(false);

        // enable analytics
        logInAsSysadmin();
        product.visitAnalyticsAdminPage();
        // Installed before enabling analytics so the acknowledge.show event fired on this page is
        // captured.
        runScriptInterceptor();
        AnalyticsAdminPage analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);
        analyticsAdminPage.enableAnalytics();

        // enabling analytics makes the privacy policy acknowledgement screen appear
        PrivacyPolicy privacyPolicy = pageBinder.bind(PrivacyPolicy.class);
        privacyPolicy.acknowledgePrivacyPolicy();

        // When the confirm button is pressed, the flag should show
        AcknowledgementFlag acknowledgementFlag = getAcknowledgementFlag();
        waitUntilTrue(acknowledgementFlag.isVisible());
        assertEquals("A nps.server.acknowledge.show event should be fired when the NPS acknowledgement flag is shown.",
                "nps.server.acknowledge.show", getEventName());

        product.visitHomePage();
        // The flag should keep showing after page nav until it is acknowledged
        acknowledgementFlag = getAcknowledgementFlag();
        waitUntilTrue("Flag should keep showing until acknowledged", acknowledgementFlag.isVisible());

        // Reinstalled because visitHomePage dropped the handler installed earlier in this test.
        runScriptInterceptor();
        // The XHR requests disables NPS acknowledgement. They should complete and the flag should close
        waitUntilTrue("REST endpoint requests have completed on NPS disable", acknowledgementFlag.disable());
        waitUntilFalse("Flag should be closed on NPS disable", acknowledgementFlag.isVisible());

        // There should be an event fired on disable
        assertThat("An event should be fired on NPS disable", getEventName(0), is("nps.server.acknowledge.accept"));
        // The raw event data map must contain the Boolean false under "enabled".
        assertThat("An event 'nps.server.acknowledge.accept' property should be set on NPS disable", getEventProperties(0), hasEntry("enabled", false));

        // After NPS has been acknowledged the flag should not show again on refresh
        product.visitHomePage();
        waitUntilFalse("Flag not shown after NPS disable", acknowledgementFlag.isVisible());
    }

    public void testWeAreGatheringFeedbackNotificationShowsWhenPrivacyPolicyAlreadyAccepted() {
        if (product.isCloudInstance()) {
            return;
        }

        // accept privacy policy
        product.acknowledgeChangesToPrivacyPolicy(true);
        // The policy is accepted but NPS is not acknowledged, so the acknowledgement flag is
        // expected as soon as the sysadmin logs in.
        product.acknowledgeNPSIsInstalled(false);

        // log in as sysadmin
        logInAsSysadmin();
        product.visitHomePage();

        // The flag should show on login
        AcknowledgementFlag acknowledgementFlag = getAcknowledgementFlag();
        waitUntilTrue(acknowledgementFlag.isVisible());

        product.visitHomePage();
        // The flag should keep showing after page nav until it is acknowledged
        acknowledgementFlag = getAcknowledgementFlag();
        waitUntilTrue("Flag should keep showing until acknowledged", acknowledgementFlag.isVisible());

        // Reinstalled because the page was reloaded; events before this point are not captured.
        runScriptInterceptor();
        // The XHR requests enables NPS acknowledgement. They should complete and the flag should close
        waitUntilTrue("REST endpoint requests have completed on NPS enable", acknowledgementFlag.enable());
        waitUntilFalse("Flag should be closed on NPS enable", acknowledgementFlag.isVisible());

        // There should be an event fired on acceptance
        assertThat("An event should be fired on NPS enable", getEventName(0), is("nps.server.acknowledge.accept"));
        // The raw event data map must contain the Boolean true under "enabled".
        assertThat("An event 'nps.server.acknowledge.accept' property should be set on NPS enable", getEventProperties(0), hasEntry("enabled", true));

        // After NPS has been acknowledged the flag should not show again on refresh
        product.visitHomePage();
        waitUntilFalse("Flag not shown after NPS enable", acknowledgementFlag.isVisible());
    }



        /*--------------------------------
            Helper functions
          --------------------------------*/


    private void clearServerVariables() {
        try {
            String url = product.getRestPath();
            String username = product.getUsername();
            String password = product.getPassword();

            Client client = Client.create();

            WebResource webResource = client.resource(url);
            webResource.addFilter(new HTTPBasicAuthFilter(username, password));

            // Non-200 responses and any other exception are caught below and only printed, so a
            // failed reset does not stop the test.
            ClientResponse response = webResource.delete(ClientResponse.class);

            // The thrown exception is caught by the block below, so it only produces a stack
            // trace.
            if (response.getStatus() != 200) {
                throw new RuntimeException("HTTP DELETE request failed with error code : " + response.getStatus());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out first so the sysadmin login starts from a logged-out session.
     */
    private void logInAsSysadmin() {
        product.logOut();
        product.logInAsSysadmin();
    }

    private void setupAnalyticsAdminPageWithAnalyticsEnabled() {
        logInAsSysadmin();
        product.visitAnalyticsAdminPage();
        AnalyticsAdminPage analyticsAdminPage = pageBinder.bind(AnalyticsAdminPage.class);
        analyticsAdminPage.enableAnalytics();
    }

    /**
     * Sets the values in the localStorage to get the survey to show.
     * <p/>
     * Specifically:
     * <ul>
     * <li>the testing flag is enabled</li>
     * <li>the next survey date is now</li>
     * <li>the idle period started 5 minutes ago</li>
     * <li>the session started 10 minutes ago</li>
     * <li>the last active date is now</li>
     * <li>the last survey date was 30 days ago</li>
     * </ul>
     */
    private void setNpsConfigValues() {
        // localStorage stores every value as a string, so this is saved as "true".
        // localStorage.clear() removes it again.
        javascriptExecutor.executeScript("localStorage.setItem('nps-testing', true);");
        final long now = System.currentTimeMillis();
        // On cloud this writes "nps-<user>-nextSurveyDate" to localStorage; on server it PUTs to
        // the REST path. The product-specific key below is written in both cases.
        setNextSurveyDate(new Date().getTime());
        // The script builds the key 'nps-' + user + '-' + name; for user "admin" and product name
        // "My Product" this writes "nps-admin-myproduct-nextSurveyDate". Whitespace is removed and
        // the name lower-cased.
        javascriptExecutor.executeScript(SET_LOCAL_STORAGE_VARIABLE,
                product.getUsername(),
                product.getProductName().toLowerCase().replaceAll("\\s", "") + "-nextSurveyDate",
                now);
        // 300000 ms is 5 minutes before now.
        javascriptExecutor.executeScript(SET_LOCAL_STORAGE_VARIABLE, product.getUsername(), "idleStart", now - 300000);
        // 600000 ms is 10 minutes before now.
        javascriptExecutor.executeScript(SET_LOCAL_STORAGE_VARIABLE, product.getUsername(), "sessionStart", now - 600000);
        javascriptExecutor.executeScript(SET_LOCAL_STORAGE_VARIABLE, product.getUsername(), "lastActive", now);
        // The L makes the product long; 30 * 24 * 3600000 is 2,592,000,000, which is above
        // Integer.MAX_VALUE (2,147,483,647) and would overflow if computed as int.
        javascriptExecutor.executeScript(SET_LOCAL_STORAGE_VARIABLE, product.getUsername(), "lastSurveyDate", now - 30L * 24 * 3600000);
    }

    /**
     * Clears the NPS configuration values.
     */
    private void clearNpsConfigValues() {
        // Server survey state is kept behind the REST endpoint, so it is reset there as well as in
        // the browser.
        if (!product.isCloudInstance()) {
            clearServerVariables();
        }

        // Clears every localStorage key for the current origin, not only the nps- keys, including
        // the nps-testing flag.
        javascriptExecutor.executeScript(RESET_LOCAL_STORAGE);
    }

    /**
     * Gets the name of the latest event fired.
     */
    private String getEventName() {
        return getEventName(0);
    }

    /**
     * Gets the name of the event at a specified index.
     *
     * @param index the index of the desired event.
     */
    private String getEventName(int index) {
        // Events are stored newest first because the interceptor uses unshift, so index 0 is the
        // latest. An index past the end throws, and the script fails if the interceptor was not
        // run on the current page.
        final List data = (List) javascriptExecutor.executeScript(RETRIEVE_EVENT_DATA_SCRIPT);
        final Map event = (Map) data.get(index);

        // The interceptor only records events whose name contains "nps", so name is always present
        // here.
        return event.get("name").toString();
    }

    /**
     * Gets a value for the a specified key from the properties of the latest event fired.
     */
    private String getEventContext(String type) {
        return getEventContext(type, 0);
    }

    /**
     * Gets a value for a specified key from the properties of the event at a specified index.
     *
     * @param type  the key to get the value of.
     * @param index the index of the desired event.
     */
    private String getEventContext(String type, int index) {
        final Map evtData = getEventProperties(index);

        // Throws a NullPointerException when the key is missing from the event properties.
        return evtData.get(type).toString();
    }

    /**
     * Gets the properties of the latest event fired.
     */
    private Map getEventProperties() {
        return getEventProperties(0);
    }

    /**
     * Gets the properties of the event at a specified index.
     *
     * @param index the index of the desired event.
     */
    private Map getEventProperties(int index) {
        // Same newest-first indexing as getEventName; returns the event's "data" map, not the
        // whole event.
        final List data = (List) javascriptExecutor.executeScript(RETRIEVE_EVENT_DATA_SCRIPT);
        final Map event = (Map) data.get(index);

        return (Map) event.get("data");
    }

    /**
     * Sets the next survey date to a provided value.
     *
     * @param nextSurveyDate the date to use as the next survey date.
     */
    private void setNextSurveyDate(long nextSurveyDate) {
        // Cloud keeps the date only in the browser, under "nps-<user>-nextSurveyDate".
        if (product.isCloudInstance()) {
            javascriptExecutor.executeScript(SET_LOCAL_STORAGE_VARIABLE,
                    product.getUsername(),
                    "nextSurveyDate",
                    nextSurveyDate);
        } else {
            // On server the date is stored through REST; failures, including non-200 responses,
            // are printed and swallowed, so later steps run against the previous date.
            try {
                final String url = product.getRestPath();
                final String username = product.getUsername();
                final String password = product.getPassword();

                Client client = Client.create();

                WebResource webResource = client.resource(url);
                webResource.addFilter(new HTTPBasicAuthFilter(username, password));

                // The body is serialized to JSON, with nextSurveyDate as epoch milliseconds, for
                // example {"forceUpdate":true,"nextSurveyDate":<millis>}.
                Map<String, Object> postBody = new HashMap<String, Object>();
                postBody.put("forceUpdate", true);
                postBody.put("nextSurveyDate", nextSurveyDate);
                ObjectMapper mapper = new ObjectMapper();
                ClientResponse response = webResource.accept("application/json")
                        .type("application/json")
                        .put(ClientResponse.class, mapper.writeValueAsString(postBody));

                if (response.getStatus() != 200) {
                    throw new RuntimeException("HTTP POST request failed with error code : " + response.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the notification flag to show the survey.
     */
    private NotificationFlag getNotificationFlag() {
        return getNotificationFlag(false);
    }

    /**
     * Gets the notification flag to show the survey.
     *
     * @param waitUntilVisible true if the method should wait until the flag is visible before returning.
     */
    private NotificationFlag getNotificationFlag(boolean waitUntilVisible) {
        // Binding returns at once; isVisible is a timed condition, evaluated only when it is
        // waited on.
        NotificationFlag notificationFlag = pageBinder.bind(NotificationFlag.class);

        if (waitUntilVisible) {
            waitUntilTrue("The notification should be visible.", notificationFlag.isVisible());
        }

        return notificationFlag;
    }

    /**
     * Gets the flag showing confirmation, success, or error messages.
     */
    private ConfirmationFlag getConfirmationFlag() {
        return getConfirmationFlag(false);
    }

    /**
     * Gets the flag showing confirmation, success, or error messages.
     *
     * @param waitUntilVisible true if the method should wait until the flag is visible before returning.
     */
    private ConfirmationFlag getConfirmationFlag(boolean waitUntilVisible) {
        ConfirmationFlag confirmationFlag = pageBinder.bind(ConfirmationFlag.class);

        if (waitUntilVisible) {
            waitUntilTrue("The notification should be visible.", confirmationFlag.isVisible());
        }

        return confirmationFlag;
    }

    /**
     * Gets the flag with the NPS acknowledgement prompt
     */
    private AcknowledgementFlag getAcknowledgementFlag() {
        // The executor is passed to the page object's constructor through the binder.
        return pageBinder.bind(AcknowledgementFlag.class, javascriptExecutor);
    }

    /**
     * Gets the modal dialog showing the survey.
     */
    private SurveyDialog getSurveyDialog() {
        return pageBinder.bind(SurveyDialog.class);
    }

    /**
     * Completes the first page of the survey with the sample comment and returns the survey object.
     */
    public SurveyDialog launchAndCompleteFirstPageOfSurvey() {
        return launchAndCompleteFirstPageOfSurvey(SAMPLE_COMMENT);
    }

    /**
     * Completes the first page of the survey and returns the survey object.
     *
     * @param comment the comment to enter in the first page of the survey.
     */
    public SurveyDialog launchAndCompleteFirstPageOfSurvey(String comment) {
        final SurveyDialog surveyDialog = getNotificationFlag().openSurveyDialog();
        surveyDialog.chooseRank(SAMPLE_RANK);
        surveyDialog.chooseRole(SAMPLE_ROLE);
        surveyDialog.writeComment(comment);
        surveyDialog.sendSurvey();

        // Server shows a confirmation flag after the first page; it must appear and then disappear
        // before the dialog is returned.
        if (!product.isCloudInstance()) {
            final ConfirmationFlag confirmationFlag = getConfirmationFlag(true);
            waitUntilFalse("The confirmation flag should go away.", confirmationFlag.isVisible());
        }

        return surveyDialog;
    }

    /**
     * Asserts that the nps notification flag never shows up on the current page. Unlike standard checks, this is not
     * immediate: it waits for the flag to become visible and only passes if that wait fails.
     *
     * @param notificationFlag the flag to check the visibility of, or none to bind one.
     */
    private void assertNotificationFlagNeverVisible(@Nonnull Option<NotificationFlag> notificationFlag) {
        assertNotificationFlagNeverVisible(notificationFlag, Option.<String>none());
    }

    /**
     * Asserts that the nps notification flag never shows up on the current page. Unlike standard checks, this is not
     * immediate: it waits for the flag to become visible and only passes if that wait fails.
     * <p>
     * Most tests will want to specify a custom message so the logging is helpful.
     *
     * @param notificationFlag the flag to check the visibility of, or none to bind one.
     * @param messageText      optional message to be logged with the assertion if failed.
     */
    private void assertNotificationFlagNeverVisible(@Nonnull Option<NotificationFlag> notificationFlag,
                                                    @Nonnull Option<String> messageText) {
        // Inverted assertion: waitUntilTrue throws an AssertionError once its default timeout
        // passes without the flag showing, and that caught error is the pass case. If the flag
        // becomes visible, no error is caught and the test fails. Any AssertionError raised inside
        // the try block also counts as a pass.
        AssertionError error = null;
        try {
            // The supplier is only called when no flag was passed in, so an existing flag is
            // reused rather than bound again.
            final NotificationFlag flag = notificationFlag.getOrElse(new Supplier<NotificationFlag>() {
                @Override
                public NotificationFlag get() {
                    return getNotificationFlag(false);
                }
            });
            waitUntilTrue(flag.isVisible());
        } catch (AssertionError e) {
            error = e;
        }

        if (error == null) {
            throw new AssertionError(messageText.getOrElse("Notification should not be displayed on the current page."));
        }
    }
}
