/*
 * Runs the shared NPS acceptance scenarios against Bitbucket and adds one test checking that a
 * submitted survey comment survives analytics filtering unchanged. Class setup creates a static
 * helper and takes the page binder and JavaScript executor from its product. Each test method then
 * builds a new AtlassianNpsTestExecutor from those three and delegates to one scenario. The
 * comment test switches event capture on through the analytics report REST endpoint, submits the
 * survey, polls that endpoint until the submit event appears and compares the stored comment with
 * its input. A rule chain wraps every test with session cleanup, window sizing and screenshot
 * rules.
 */
package it.com.tormevex.nps.plugin.bitbucket;

import com.atlassian.bitbucket.async.AsyncTestUtils;
import com.atlassian.bitbucket.async.WaitCondition;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.webdriver.browsers.WebDriverBrowserAutoInstall;
import com.atlassian.webdriver.testing.annotation.WindowSize;
import com.atlassian.webdriver.testing.rule.SessionCleanupRule;
import com.atlassian.webdriver.testing.rule.WebDriverScreenshotRule;
import com.atlassian.webdriver.testing.rule.WindowSizeRule;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;

import it.com.tormevex.nps.plugin.AtlassianNpsTestExecutor;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import net.sf.json.JSONObject;

import org.hamcrest.Description;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * The WindowSizeRule in the rule chain reads and applies this size.
 */
@WindowSize(width = 2048, height = 1152)
public class BitbucketNpsTest {
    /**
     * The browser rules act on this driver; the executor instead gets the driver taken from the
     * product's tester in beforeAll.
     */
    private static final WebDriver DRIVER = WebDriverBrowserAutoInstall.INSTANCE.getDriver();
    private static JavascriptExecutor javascriptExecutor;
    private static PageBinder pageBinder;
    private static BitbucketTestedProductHelper testedProductHelper;

    /**
     * Rule order: session cleanup is outermost, then window sizing, with the screenshot rule
     * innermost and closest to the test.
     */
    @Rule
    public TestRule browserRules = RuleChain
            .outerRule(new SessionCleanupRule(DRIVER))
            .around(new WindowSizeRule(DRIVER))
            .around(new WebDriverScreenshotRule(DRIVER));

    /**
     * The static fields are filled once per class; every other method reads them and would hit
     * null if this had not run.
     */
    @BeforeClass
    public static void beforeAll() {
        testedProductHelper = new BitbucketTestedProductHelper();
        pageBinder = BitbucketTestedProductHelper.BITBUCKET.getPageBinder();
        javascriptExecutor = BitbucketTestedProductHelper.BITBUCKET.getTester().getDriver();
    }

    @Before
    public void setUp() {
        // Cookies are cleared before the shared setUp so that each test starts without a previous
        // browser session.
        BitbucketTestedProductHelper.clearBrowserCookies();
        getTests().setUp();
    }

    @After
    public void tearDown() {
        getTests().tearDown();
    }

    private static String getReportUrl() {
        // Prints the URL on every call; the URL is the helper's analytics REST base with /report
        // appended.
        System.out.println(testedProductHelper.getRestAnalyticsUrl() + "/report");
        return testedProductHelper.getRestAnalyticsUrl() + "/report";
    }

    private void setEventLoggingEnabled(final boolean enabled) {
        // Sends a PUT with the JSON body {"capturing": enabled}, using preemptive basic auth as
        // the admin. A non-200 status fails the expectation and logs the error response.
        RestAssured.given().auth().preemptive().basic(testedProductHelper.getAdminUsername(), testedProductHelper.getAdminPassword())
                .body(new JSONObject().accumulate("capturing", enabled).toString()).contentType(ContentType.JSON)
                .expect().log().ifError().statusCode(Response.Status.OK.getStatusCode())
                .when().put(getReportUrl());
    }

    /**
     * Polls through AsyncTestUtils, with 1000 ms passed as the wait value, until a matching event
     * exists. It then queries the report once more and returns that result.
     */
    public static Map<String, Object> findWhitelistedEvent(final String expectedEventName) {
        final WaitCondition eventExists = new WaitCondition() {
            @Override
            public boolean test() throws Exception {
                return findWhitelistedEventFromRest(expectedEventName) != null;
            }

            @Override
            public void describeFailure(Description description) throws Exception {
                description.appendText("Cannot find event: ").appendValue(expectedEventName);
            }
        };

        AsyncTestUtils.waitFor(eventExists, 1000L);

        return findWhitelistedEventFromRest(expectedEventName);
    }

    private static Map<String, Object> findWhitelistedEventFromRest(final String expectedEventName) {
        // Requests the report as the admin with mode=btf_processed; a non-200 status fails the
        // expectation.
        final com.jayway.restassured.response.Response response = RestAssured.given().auth().preemptive().basic(testedProductHelper.getAdminUsername(), testedProductHelper.getAdminPassword())
                .queryParam("mode", "btf_processed").expect().log().ifError().statusCode(Response.Status.OK.getStatusCode())
                .when().get(getReportUrl());
        final List<Map<String, Object>> events = response.getBody().jsonPath().getList("events");
        // Returns the first event with the given name whose removed value prints as false,
        // ignoring case; returns null if none matches.
        for (Map<String, Object> event : events) {
            if (expectedEventName.equals(event.get("name")) && "false".equalsIgnoreCase(event.get("removed").toString())) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void testCommentIsProperlyFilteredThroughAnalytics() {
        final String testComment = "This is a test comment that checks whether the analytics plugin is filtering out non-whitelisted words";
        // Capture is switched on before submitting, so the submit event can be looked up in the
        // report afterwards.
        setEventLoggingEnabled(true);
        getTests().launchAndCompleteFirstPageOfSurvey(testComment);

        Map<String, Object> event = findWhitelistedEvent("nps.survey.submit");

        Assert.assertTrue(event.containsKey("properties"));
        // Unchecked cast: the JSON path reader returns a nested JSON object as a map.
        Map<String, Object> properties = (Map<String, Object>) event.get("properties");
        Assert.assertTrue(properties.containsKey("comment"));
        String comment = (String) properties.get("comment");
        Assert.assertEquals("The comment should be the same before and after analytics filtering", testComment, comment);
        // Capture is switched back off only after every assertion passes; a failed assertion
        // leaves it on.
        setEventLoggingEnabled(false);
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
    public void testNotificationNotShownOnLoginPage() {
        getTests().testNotificationNotShownOnLoginPage();
    }

    @Test
    public void testOptOutOptionShownAndPersistsOverPageLoads() {
        getTests().testOptOutOptionShownAndPersistsOverPageLoads();
    }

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
    public void testNPSCodeLoadsWhenAnalyticsHasUploadedDataRecently() {
        getTests().testNPSCodeLoadsWhenAnalyticsHasUploadedDataRecently();
    }

    @Test
    public void testNPSCodeDoesNotLoadWhenNPSDisabled() {
        getTests().testNPSCodeDoesNotLoadWhenNPSDisabled();
        // Sets NPS back to enabled after this scenario; if the scenario throws, this line is never
        // reached.
        testedProductHelper.setNpsEnabled(true);
    }

    @Test
    public void testNPSCodeLoadsWhenNPSEnabled() {
        getTests().testNPSCodeLoadsWhenNPSEnabled();
    }

    /**
     * Builds a new executor on each call from the static fields that beforeAll set.
     */
    private AtlassianNpsTestExecutor getTests() {
        return new AtlassianNpsTestExecutor(pageBinder, javascriptExecutor, testedProductHelper);
    }
}
