/*
 * Runs the shared NPS browser test suite against a FishEye and Crucible instance. Each JUnit test
 * method hands off to a method of the same name on AtlassianNpsTestExecutor. That executor
 * receives the page binder, the shared WebDriver and a FishEyeTestedProductHelper for the
 * product-specific steps. Before every test, setUp points the helper at the instance, turns
 * analytics on through it and then runs the executor's own setUp; tearDown runs the executor's
 * tearDown afterwards. One browser driver is held in a static field and reused by every test in
 * the class.
 */
package it.com.tormevex.nps.plugin.fisheye;

import com.atlassian.fisheye.functest.util.SimpleWebDriverHelper;
import com.atlassian.fisheye.functest.util.WebDriverHelper;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.browsers.WebDriverBrowserAutoInstall;
import com.atlassian.webdriver.testing.rule.SessionCleanupRule;
import com.atlassian.webdriver.testing.rule.WebDriverScreenshotRule;
import com.atlassian.webdriver.testing.rule.WindowSizeRule;

import it.com.tormevex.nps.plugin.AtlassianNpsTestExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class FishEyeNpsTest
{

    /**
     * Obtained once when the class loads and shared by every test and by the rule chain below, so
     * all tests drive the same browser driver object.
     */
    private static AtlassianWebDriver DRIVER;
    static
    {
        DRIVER = WebDriverBrowserAutoInstall.INSTANCE.getDriver();
    }

    /**
     * Rules nest in order: SessionCleanupRule wraps WindowSizeRule, which wraps
     * WebDriverScreenshotRule. The screenshot rule therefore sits closest to the test, and session
     * cleanup runs outermost, around both of the others.
     */
    @Rule public TestRule browserRules = RuleChain.outerRule(new SessionCleanupRule(DRIVER)).around(new WindowSizeRule(DRIVER)).around(new WebDriverScreenshotRule(DRIVER));

    private FishEyeTestedProductHelper fishEyeTestedProductHelper;
    private WebDriverHelper helper;

    @Before
    public void setUp() throws Exception {
        // The instance address comes from the baseurl.fecru system property, with a local default.
        // FishEyeTestedProductHelper reads the same property with the same default on its own, so
        // the browser and the REST calls aim at one server.
        helper = SimpleWebDriverHelper.create(DRIVER, System.getProperty("baseurl.fecru", "http://localhost:1990/fecru"));
        fishEyeTestedProductHelper = new FishEyeTestedProductHelper(helper);
        // Analytics is switched on before the executor's setUp, so every test starts after the
        // analytics-enabled plugin setting has been written through the settings REST call.
        fishEyeTestedProductHelper.enableAnalytics();
        getTests().setUp();
    }
    
    @After
    public void tearDown() {
        getTests().tearDown();
    }
    
    @Test
    @Category(OnDemandAcceptanceTest.class)
    @Ignore
    public void testEnablingDarkFeaturePreventsSurveys() {
        getTests().testEnablingDarkFeaturePreventsSurveys();
    }
    
    @Test
    public void testNotificationNotShownIfSurveyDateInTheFuture() {
        getTests().testNotificationNotShownIfSurveyDateIsInTheFuture();
    }
    
    @Test
    public void testNotificationDoesNotShowOnNextPageLoadWhenCancelled() {
        getTests().testNotificationDoesNotShowOnNextPageLoadWhenCancelled();
    }
    
    @Test
    public void testCancelNotificationFiresEvent() {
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
    @Ignore
    public void testNotificationNotShownWithAnonymousAccessEnabled() {        
        getTests().testNotificationNotShownWithAnonymousAccessEnabled();   
    }
    
    @Test
    public void testNotificationNotShownOnLoginPage() {        
        getTests().testNotificationNotShownOnLoginPage();
    }
    
    @Test
    public void testOptOutOptionShownAndPersistsOverPageLoads() {
        getTests().testOptOutOptionShownAndPersistsOverPageLoads();
    }
    
    /**
     * Tagged OnDemandAcceptanceTest so category-filtered runs pick it up, and unlike the ignored
     * tagged tests it actually runs.
     */
    @Test
    @Category(OnDemandAcceptanceTest.class)
    public void testOptOutOptionPreventsFutureSurveys() {
        getTests().testOptOutOptionPreventsFutureSurveys();
    }
    
    @Test
    public void testNotificationHiddenAfterThreeAppearances() {
        getTests().testNotificationHiddenAfterThreeAppearances();
    }
    
    
    @Test
    @Ignore
    @Category(OnDemandAcceptanceTest.class)
    public void testSubmitWithNoContactDetailsFiresEvent() {
        getTests().testSubmitWithNoContactDetailsFiresEvent();
    }
    
    @Test
    @Ignore
    public void testSubmitWithContactDetailsFiresEvent() {
        getTests().testSubmitWithContactDetailsFiresEvent();
    }
    
    @Test
    public void testSubmitFirstPageOfSurveyFiresEvent() {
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
     * Declares Exception, so any checked failure coming out of the executor step fails the test
     * instead of needing handling here.
     */
    @Test
    public void testDisablingAnalyticsPluginPreventsSurveys() throws Exception {
        getTests().testDisablingAnalyticsPluginPreventsSurveys();
    }
    
    /**
     * Builds a fresh executor on every call, so setUp, the test body and tearDown each run on a
     * separate instance. It relies on setUp having already assigned helper and
     * fishEyeTestedProductHelper.
     */
    private AtlassianNpsTestExecutor getTests() {
        return new AtlassianNpsTestExecutor(helper.getPageBinder(), DRIVER, fishEyeTestedProductHelper);
    }
}
