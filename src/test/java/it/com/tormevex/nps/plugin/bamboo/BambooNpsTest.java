/*
 * Runs the shared NPS acceptance scenarios against a Bamboo instance. Each JUnit method builds a
 * new AtlassianNpsTestExecutor from the product's page binder, its driver and an inner helper,
 * then delegates to the matching scenario. The helper maps the generic hooks onto Bamboo page
 * navigation and onto the backdoor rule's permission and dark-feature calls. It leaves the
 * analytics-page, analytics, privacy-policy, upload-date and NPS-toggle hooks as no-ops. setUp and
 * tearDown also each get a new executor instance.
 */
package it.com.tormevex.nps.plugin.bamboo;

import com.atlassian.bamboo.pageobjects.BambooTestedProduct;
import com.atlassian.bamboo.pageobjects.BambooTestedProductFactory;
import com.atlassian.bamboo.pageobjects.pages.global.BambooDashboardPage;
import com.atlassian.bamboo.testutils.junit.rule.BackdoorRule;
import com.atlassian.bamboo.webdriver.WebDriverTestEnvironmentData;

import it.com.tormevex.nps.plugin.AtlassianNpsTestExecutor;
import it.com.tormevex.nps.plugin.TestedProductHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class BambooNpsTest {
    /**
     * One product instance is shared by every test in the class; the inner helper reads the base
     * URL and login data from it.
     */
    protected static final BambooTestedProduct product = BambooTestedProductFactory.create();
    private static final String BAMBOO_EXPERIMENTAL_REST_ADMIN_DARK_FEATURE_KEY = "bamboo.experimental.rest.admin.enabled";

    /**
     * The helper uses this rule to switch anonymous access and dark features on and off.
     */
    @Rule
    public final BackdoorRule backdoor = new BackdoorRule(new WebDriverTestEnvironmentData());

    private BambooTestedProductHelper testedProductHelper = new BambooTestedProductHelper();

    @Before
    public void setUp() {
        getTests().setUp();
    }

    @After
    public void tearDown() {
        getTests().tearDown();
    }

    @Test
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
    public void testOptOutOptionPreventsFutureSurveys() {
        getTests().testOptOutOptionPreventsFutureSurveys();
    }

    @Test
    public void testNotificationNotShownWithAnonymousAccessEnabled() throws Exception {
        // Turns on the experimental REST admin dark feature before the anonymous-access scenario
        // runs; nothing in this class turns it off again afterwards.
        backdoor.darkFeatures().enable(BAMBOO_EXPERIMENTAL_REST_ADMIN_DARK_FEATURE_KEY);
        getTests().testNotificationNotShownWithAnonymousAccessEnabled();
    }

    @Test
    public void testOpenSurveyFiresEvent() {
        getTests().testOpenSurveyFiresEvent();
    }

    /**
     * Builds a new executor on each call, so setUp, the test body and tearDown each work with
     * separate instances over the same product and helper.
     */
    private AtlassianNpsTestExecutor getTests() {
        return new AtlassianNpsTestExecutor(product.getPageBinder(), product.getTester().getDriver(), testedProductHelper);
    }

    public class BambooTestedProductHelper implements TestedProductHelper {
        @Override
        public String getProductName() {
            return "Bamboo";
        }

        @Override
        public String getRestPath() {
            // NPS config endpoint under the instance base URL; for example, a base ending in
            // /bamboo yields .../bamboo/rest/nps/1.0/config.
            return product.getProductInstance().getBaseUrl() + "/rest/nps/1.0/config";
        }

        @Override
        public String getUsername() {
            return product.getLoggedInUsername();
        }

        @Override
        public String getPassword() {
            return product.getLoggedInCredentials();
        }

        @Override
        public void logInAndVisitHomePage() {
            product.gotoLoginPage().loginAsSysAdmin();
            product.gotoHomePage();
        }

        @Override
        public void logInAsSysadmin() {
            product.gotoLoginPage().loginAsSysAdmin();
        }

        @Override
        public void logOut() {
            product.logout(new BambooDashboardPage());
        }

        @Override
        public void visitHomePage() {
            product.gotoHomePage();
            try {
                // Pauses 5 milliseconds after navigation. An interrupt is printed and swallowed,
                // and the interrupted flag is left cleared.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void visitLogInPage() {
            product.gotoLoginPage();
        }

        /**
         * No-op for Bamboo: a scenario that calls this gets no navigation to an analytics admin
         * page.
         */
        @Override
        public void visitAnalyticsAdminPage() {
        }

        @Override
        public void disableAnonymousAccess() {
            backdoor.globalPermissions().setAnonymousAccess(false);
        }

        @Override
        public void enableAnonymousAccess() {
            backdoor.globalPermissions().setAnonymousAccess(true);
        }

        @Override
        public void disableSiteFeature(String featureKey) {
            try {
                // The backdoor call throws checked exceptions, but the interface method declares
                // none, so failures are rethrown unchecked; the new exception carries no message
                // or cause.
                backdoor.darkFeatures().disable(featureKey);
            } catch (Exception ex) {
                throw new RuntimeException();
            }
        }

        @Override
        public void enableSiteFeature(String featureKey) {
            try {
                backdoor.darkFeatures().enable(featureKey);
            } catch (Exception ex) {
                throw new RuntimeException();
            }
        }

        @Override
        public boolean isCloudInstance() {
            return product.isOnDemandInstance();
        }

        /**
         * This hook and the privacy-policy, NPS-installed, upload-date and NPS-enabled hooks below
         * do nothing for Bamboo, so scenarios that rely on them get no setup here.
         */
        @Override
        public void enableAnalyticsPlugin(boolean enable) {
        }

        @Override
        public void acknowledgeChangesToPrivacyPolicy(boolean toggle) {
        }

        @Override
        public void acknowledgeNPSIsInstalled(boolean toggle) {
        }

        @Override
        public void setAnalyticsLastUploadDate(String date) {
        }

        @Override
        public void setNpsEnabled(boolean toggle) {
        }
    }
}
