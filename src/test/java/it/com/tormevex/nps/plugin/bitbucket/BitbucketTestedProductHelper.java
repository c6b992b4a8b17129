/*
 * Drives a Bitbucket instance for the shared NPS integration tests by implementing
 * TestedProductHelper. Browser steps go through one static StashTestedProduct, and cookies are
 * cleared before each login so an earlier session does not carry over. Admin-side switches are PUT
 * or GET calls to the analytics and NPS REST resources: turning analytics on or off, enabling or
 * acknowledging NPS, and triggering an upload. Their URLs are built once per instance from the
 * product's base URL. Each REST call asserts a 200 status, so a rejected request fails the calling
 * test at once.
 */
package it.com.tormevex.nps.plugin.bitbucket;

import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.stash.test.DefaultFuncTestData;
import com.atlassian.webdriver.stash.StashTestedProduct;
import com.atlassian.webdriver.stash.page.StashHomePage;
import com.atlassian.webdriver.stash.page.StashLoginPage;
import com.atlassian.webdriver.stash.page.StashPage;
import com.atlassian.webdriver.stash.page.admin.AnalyticsSettingsPage;
import com.google.common.base.Joiner;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.response.Response;

import it.com.tormevex.nps.plugin.TestedProductHelper;

import junit.framework.TestCase;

public class BitbucketTestedProductHelper implements TestedProductHelper
{

    private static final String REST_NPS_URL = "rest/nps/1.0";
    private static final String REST_ANALYTICS_URL = "rest/analytics/1.0";
    /**
     * Created once per class and shared by every instance and by the static cookie helper, so all
     * helpers drive the same browser and product instance.
     */
    protected static final StashTestedProduct BITBUCKET = TestedProductFactory.create(StashTestedProduct.class);

    /**
     * Instance initializers run after static ones, so BITBUCKET is already set when these URLs are
     * composed.
     */
    private String enableAnalyticsRestUrl = addToBaseUrl(REST_ANALYTICS_URL, "config/enable");
    private String uploadAnalyticsRestUrl = addToBaseUrl(REST_ANALYTICS_URL, "config/upload");

    private String enableNpsRestUrl = addToBaseUrl(REST_NPS_URL, "status/enable");
    private String acknowledgeNpsRestUrl = addToBaseUrl(REST_NPS_URL, "status/acknowledge");

    /**
     * Joins the fragments with slashes and appends them after the base URL and a slash. For
     * REST_ANALYTICS_URL and "config/enable" this gives <base>/rest/analytics/1.0/config/enable.
     */
    private String addToBaseUrl(String... urlFragment)
    {
        return BITBUCKET.getProductInstance().getBaseUrl() + "/" + Joiner.on("/").join(urlFragment);
    }

    private String baseURL()
    {
        return BITBUCKET.getProductInstance().getBaseUrl();
    }

    @Override
    public String getProductName()
    {
        return "Bitbucket";
    }

    public String getRestAnalyticsUrl()
    {
        return addToBaseUrl(REST_ANALYTICS_URL);
    }

    @Override
    public String getRestPath()
    {
        // Spells out the NPS prefix directly, giving the same <base>/rest/nps/1.0/config that
        // addToBaseUrl(REST_NPS_URL, "config") would build.
        return BITBUCKET.getProductInstance().getBaseUrl() + "/rest/nps/1.0/config";
    }

    @Override
    public String getUsername()
    {
        return DefaultFuncTestData.getRegularUser();
    }

    @Override
    public String getPassword()
    {
        return DefaultFuncTestData.getRegularUserPassword();
    }

    @Override
    public void logInAndVisitHomePage()
    {
        loginAs(getUsername(), getPassword(), StashHomePage.class);
    }

    public String getAdminUsername()
    {
        return DefaultFuncTestData.getAdminUser();
    }

    public String getAdminPassword()
    {
        return DefaultFuncTestData.getAdminPassword();
    }

    @Override
    public void logInAsSysadmin()
    {
        loginAs(getAdminUsername(), getAdminPassword(), StashHomePage.class);
    }

    /**
     * Clears cookies first so the login form is shown rather than skipped by an existing session.
     * It then logs in, binds the page type P that the login leads to, and passes args on to that
     * binding.
     */
    protected <P extends StashPage> P loginAs(String username, String password, Class<P> page, Object... args)
    {
        clearBrowserCookies();
        return BITBUCKET.visit(StashLoginPage.class).login(username, password, page, args);
    }

    @Override
    public void logOut()
    {
    }

    @Override
    public void visitHomePage()
    {
        BITBUCKET.visit(StashHomePage.class);
    }

    @Override
    public void visitLogInPage()
    {
        // Cookies are cleared so the visit lands on the login form even after an earlier test
        // logged in.
        clearBrowserCookies();
        BITBUCKET.visit(StashLoginPage.class);
    }

    @Override
    public void visitAnalyticsAdminPage()
    {
        BITBUCKET.visit(AnalyticsSettingsPage.class);
    }

    @Override
    public void disableAnonymousAccess()
    {
    }

    @Override
    public void enableAnonymousAccess()
    {
    }

    @Override
    public void disableSiteFeature(String featureKey)
    {
    }

    @Override
    public void enableSiteFeature(String featureKey)
    {
    }

    @Override
    public void enableAnalyticsPlugin(boolean enable)
    {
        // Preemptive basic auth sends credentials on the first request instead of waiting for a
        // challenge. The flag is concatenated inside quotes, so true becomes
        // {"analyticsEnabled":"true"}, which is a JSON string rather than a JSON boolean.
        Response result = RestAssured.given()
                .auth().preemptive().basic("admin", "admin")
                .contentType(ContentType.JSON)
                .body("{\"analyticsEnabled\":\"" + enable + "\"}")
                .expect().response().put(enableAnalyticsRestUrl);

        // Any status other than 200 fails the test with a JUnit assertion error.
        TestCase.assertEquals(javax.ws.rs.core.Response.Status.OK.getStatusCode(), result.statusCode());
    }

    @Override
    public boolean isCloudInstance()
    {
        return false;
    }

    @Override
    public void acknowledgeChangesToPrivacyPolicy(boolean acknowledged)
    {
    }

    @Override
    public void acknowledgeNPSIsInstalled(boolean acknowledged)
    {
        // Follows the same pattern as enableAnalyticsPlugin, sending the flag as a quoted string
        // under npsAcknowledged to status/acknowledge.
        Response result = RestAssured.given()
                .auth().preemptive().basic("admin", "admin")
                .contentType(ContentType.JSON)
                .body("{\"npsAcknowledged\":\""+ acknowledged +"\"}")
                .expect().response().put(acknowledgeNpsRestUrl);

        TestCase.assertEquals(javax.ws.rs.core.Response.Status.OK.getStatusCode(), result.statusCode());
    }

    @Override
    public void setAnalyticsLastUploadDate(String date)
    {
        // The date argument is not passed on; the call requests an upload through uploadAnalytics
        // instead.
        uploadAnalytics();
    }

    @Override
    public void setNpsEnabled(boolean enabled)
    {
        // Sends a PUT to status/enable; for example, false sends {"npsEnabled":"false"}.
        Response result = RestAssured.given()
                .auth().preemptive().basic("admin", "admin")
                .contentType(ContentType.JSON)
                .body("{\"npsEnabled\":\""+ enabled +"\"}")
                .expect().response().put(enableNpsRestUrl);

        TestCase.assertEquals(javax.ws.rs.core.Response.Status.OK.getStatusCode(), result.statusCode());
    }

    public static void clearBrowserCookies()
    {
        // Static so it can run without a helper instance; it acts on the shared driver, which
        // under WebDriver rules removes the cookies of the current domain.
        BITBUCKET.getTester().getDriver().manage().deleteAllCookies();
    }

    public void uploadAnalytics()
    {
        // A GET with no body to config/upload, sent with the same admin basic auth as the PUT
        // calls.
        Response result = RestAssured.given()
                .auth().preemptive().basic("admin", "admin")
                .contentType(ContentType.JSON)
                .expect().response().get(uploadAnalyticsRestUrl);
        TestCase.assertEquals(javax.ws.rs.core.Response.Status.OK.getStatusCode(), result.statusCode());
    }

}
