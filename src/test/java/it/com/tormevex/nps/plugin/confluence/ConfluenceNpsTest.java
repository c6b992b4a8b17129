/*
 * Runs the shared NPS acceptance scenarios against Confluence under the stateless test runner,
 * which supplies the fixture user and the injected product, clients, JavaScript executor and page
 * binder. Every test method, and setUp and tearDown too, goes through getTests(), which builds a
 * new AtlassianNpsTestExecutor around a fresh ConfluenceTestedProductHelper and calls the matching
 * scenario. Because each call makes a new executor, the before, test and after steps never share
 * an executor instance. Whatever carries over between those steps lives in the browser and on the
 * server. Four tests are tagged OnDemandAcceptanceTest so that a JUnit category filter can select
 * them.
 */
package it.com.tormevex.nps.plugin.confluence;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.google.inject.Inject;

import it.com.tormevex.nps.plugin.AtlassianNpsTestExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.openqa.selenium.JavascriptExecutor;

@RunWith(ConfluenceStatelessTestRunner.class)
public class ConfluenceNpsTest
{

    /**
     * A static fixture resolved by the stateless runner; getTests() hands it to the helper, which
     * reads the username and password from it.
     */
    @Fixture
    public static UserFixture user = UserFixture.userFixture().build();
    /**
     * Static, unlike the other injected members, so it is shared by every instance of this test
     * class.
     */
    @Inject
    private static ConfluenceTestedProduct product;
    @Inject
    private ConfluenceRestClient restClient;
    @Inject
    private ConfluenceRpcClient rpcClient;
    /**
     * Passed to the executor so its scenarios can run scripts in the current page.
     */
    @Inject
    private JavascriptExecutor javascriptExecutor;
    @Inject
    private PageBinder pageBinder;

    @Before
    public void setUp()
    {
        // Runs the executor's common setUp before each test, on an executor separate from the one
        // the test body uses.
        getTests().setUp();
    }

    @After
    public void tearDown()
    {
        // Under JUnit's @After rules this runs after each test even when the test fails, so
        // cleanup is not skipped by a failed assertion.
        getTests().tearDown();
    }

    /**
     * Tagged with the OnDemandAcceptanceTest category so a build filtering on that category runs
     * it.
     */
    @Test
    @Category (OnDemandAcceptanceTest.class)
    public void testEnablingDarkFeaturePreventsSurveys()
    {
        getTests().testEnablingDarkFeaturePreventsSurveys();
    }

    @Test
    public void testNotificationNotShownIfSurveyDateInTheFuture()
    {
        getTests().testNotificationNotShownIfSurveyDateIsInTheFuture();
    }

    @Test
    @Category (OnDemandAcceptanceTest.class)
    public void testNotificationDoesNotShowOnNextPageLoadWhenCancelled()
    {
        getTests().testNotificationDoesNotShowOnNextPageLoadWhenCancelled();
    }

    @Test
    public void testCancelNotificationFiresEvent()
    {
        getTests().testCancelNotificationFiresEvent();
    }

    @Test
    public void testOpenSurveyFiresEvent() {
        getTests().testOpenSurveyFiresEvent();
    }

    @Test
    public void testCancelSurveyFiresEvent() {
        getTests().testCancelSurveyFiresEvent();
    }

    @Test
    public void testDisallowSubmitWithoutInput() {
        getTests().testDisallowSubmitWithoutInput();
    }

    @Test
    public void testNotificationNotShownWithAnonymousAccessEnabled()
    {
        getTests().testNotificationNotShownWithAnonymousAccessEnabled();
    }

    @Test
    public void testNotificationNotShownOnLoginPage()
    {
        getTests().testNotificationNotShownOnLoginPage();
    }

    @Test
    public void testOptOutOptionShownAndPersistsOverPageLoads()
    {
        getTests().testOptOutOptionShownAndPersistsOverPageLoads();
    }

    @Test
    @Category (OnDemandAcceptanceTest.class)
    public void testOptOutOptionPreventsFutureSurveys() {
        getTests().testOptOutOptionPreventsFutureSurveys();
    }

    @Test
    public void testNotificationHiddenAfterThreeAppearances()
    {
        getTests().testNotificationHiddenAfterThreeAppearances();
    }

    @Test
    @Category (OnDemandAcceptanceTest.class)
    public void testSubmitWithNoContactDetailsFiresEvent()
    {
        getTests().testSubmitWithNoContactDetailsFiresEvent();
    }

    @Test
    public void testSubmitWithContactDetailsFiresEvent()
    {
        getTests().testSubmitWithContactDetailsFiresEvent();
    }

    @Test
    public void testSubmitFirstPageOfSurveyFiresEvent()
    {
        getTests().testSubmitFirstPageOfSurveyFiresEvent();
    }

    @Test
    public void testDisablingAnalyticsDisablesNpsCheckbox() {
        getTests().testDisablingAnalyticsDisablesNpsCheckbox();
    }

    @Test
    public void testNpsCheckboxShowsUpdatedState() {
        getTests().testNpsCheckboxShowsUpdatedState();
    }

    @Test
    public void testSurveyDialogShownAsPreviewOnAdminPage() {
        getTests().testSurveyDialogShownAsPreviewOnAdminPage();
    }

    @Test
    public void testNPSCodeDoesNotLoadWhenAnalyticsDisabled() {
        getTests().testNPSCodeDoesNotLoadWhenAnalyticsDisabled();
    }

    @Test
    public void testNPSCodeDoesNotLoadWhenPrivacyPolicyNotAcknowledged() {
        getTests().testNPSCodeDoesNotLoadWhenPrivacyPolicyNotAcknowledged();
    }

    @Test
    public void testNPSCodeDoesNotLoadWhenAnalyticsHasntUploadedDataRecently() {
        getTests().testNPSCodeDoesNotLoadWhenAnalyticsHasntUploadedDataRecently();
    }

    @Test
    public void testNPSCodeLoadsWhenAnalyticsHasUploadedDataRecently() {
        getTests().testNPSCodeLoadsWhenAnalyticsHasUploadedDataRecently();
    }

    @Test
    public void testNPSCodeDoesNotLoadWhenNPSDisabled() {
        getTests().testNPSCodeDoesNotLoadWhenNPSDisabled();
    }

    @Test
    public void testNPSCodeLoadsWhenNPSEnabled() {
        getTests().testNPSCodeLoadsWhenNPSEnabled();
    }

    @Test
    public void testNpsNotificationFlagIsShownIfNpsAcknowledgedAndEnabled() {
        getTests().testNpsNotificationFlagIsShownIfNpsAcknowledgedAndEnabled();
    }

    @Test
    public void testWeAreGatheringFeedbackNotificationShowsWhenPrivacyPolicyIsAccepted() {
        getTests().testWeAreGatheringFeedbackNotificationShowsWhenPrivacyPolicyIsAccepted();
    }

    @Test
    public void testWeAreGatheringFeedbackNotificationShowsWhenPrivacyPolicyAlreadyAccepted() {
        getTests().testWeAreGatheringFeedbackNotificationShowsWhenPrivacyPolicyAlreadyAccepted();
    }

    /**
     * Builds a new helper and executor on each call and caches nothing. The injected fields must
     * therefore be set by the time setUp runs, since setUp is the first caller.
     */
    private AtlassianNpsTestExecutor getTests()
    {
        // The helper receives the static product, both admin-capable clients and the fixture user,
        // and uses them to change server settings between scenario steps.
        return new AtlassianNpsTestExecutor(pageBinder, javascriptExecutor, new ConfluenceTestedProductHelper(product, rpcClient, restClient, user));
    }

}
