/*
 * Implements TestedProductHelper for Confluence, so the shared NPS scenarios can drive the browser
 * through ConfluenceTestedProduct and change server state as an administrator. Anonymous access
 * and the plugin-installed check go through the RPC admin session, while dark features and plugin
 * settings go through the REST admin session. The analytics plugin is switched on or off by
 * DefaultPluginHelper using both clients. Privacy-policy acknowledgement, NPS acknowledgement, NPS
 * enablement and the last upload date are written as string plugin settings under fixed keys, so
 * booleans arrive as "true" or "false".
 */
package it.com.tormevex.nps.plugin.confluence;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.plugin.DefaultPluginHelper;
import com.atlassian.confluence.test.plugin.SimplePlugin;
import com.atlassian.confluence.test.properties.TestProperties;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rest.api.ConfluenceRestSession;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcSession;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceLoginPage;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;

import it.com.tormevex.nps.plugin.TestedProductHelper;
import it.com.tormevex.nps.plugin.pageobjects.AnalyticsAdminPage;

public class ConfluenceTestedProductHelper implements TestedProductHelper
{
    /**
     * Plugin-setting keys written by setAnalyticsLastUploadDate and setNpsEnabled.
     */
    private static final String analyticsUploadDate = "com.atlassian.analytics.client.upload.last_date";
    private static final String npsEnabled = "com.atlassian.nps.plugin.status.nps_enabled";
    private ConfluenceTestedProduct product;
    private ConfluenceRpcClient rpcClient;
    private ConfluenceRestClient restClient;
    private UserFixture user;

    /**
     * Stores the collaborators as given, without checks; the methods that use them dereference
     * them directly, so none of them may be null.
     */
    public ConfluenceTestedProductHelper(ConfluenceTestedProduct product, ConfluenceRpcClient rpcClient, ConfluenceRestClient restClient, UserFixture user)
    {
        this.product = product;
        this.rpcClient = rpcClient;
        this.restClient = restClient;
        this.user = user;
    }

    @Override
    public String getProductName()
    {
        return "Confluence";
    }

    @Override
    public String getRestPath()
    {
        return "http://localhost:1990/confluence/rest/nps/1.0/config";
    }

    @Override
    public String getUsername()
    {
        // Each call resolves the fixture's user through user.get() and reads its stored name.
        return user.get().getUsername();
    }

    @Override
    public String getPassword()
    {
        return user.get().getPassword();
    }

    @Override
    public void logInAndVisitHomePage()
    {
        // Logs in as the fixture user and binds the dashboard as the landing page.
        product.login(user.get(), DashboardPage.class);
    }

    @Override
    public void logInAsSysadmin()
    {
        // Logs in as the predefined admin user instead of the fixture user, also landing on the
        // dashboard.
        product.login(UserWithDetails.ADMIN, DashboardPage.class);
    }

    @Override
    public void logOut()
    {
        product.logOut();
    }

    @Override
    public void visitHomePage()
    {
        product.visit(DashboardPage.class);
        // Waits five milliseconds after the dashboard is bound. If the thread is interrupted, the
        // trace is printed and the method still returns normally.
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void visitLogInPage()
    {
        product.visit(ConfluenceLoginPage.class);
    }

    @Override
    public void visitAnalyticsAdminPage()
    {
        product.visit(AnalyticsAdminPage.class);
    }

    @Override
    public void disableAnonymousAccess()
    {
        rpcClient.getAdminSession().getSystemComponent().disableAnonymousAccess();
    }

    @Override
    public void enableAnonymousAccess() {
        rpcClient.getAdminSession().getSystemComponent().enableAnonymousAccess();
    }

    @Override
    public void disableSiteFeature(String featureKey) {
        restClient.getAdminSession().getDarkFeatureComponent().disableSiteFeature(featureKey);
    }

    @Override
    public void enableSiteFeature(String featureKey) {
        restClient.getAdminSession().getDarkFeatureComponent().enableSiteFeatures(featureKey);
    }

    @Override
    public boolean isCloudInstance()
    {
        // True in either on-demand test mode, so a-la-carte runs and full on-demand runs are both
        // treated as cloud.
        return TestProperties.isOnDemandAlaCarte() || TestProperties.isOnDemandMode();
    }

    @Override
    public void enableAnalyticsPlugin(boolean enable) {
        DefaultPluginHelper defaultPluginHelper = new DefaultPluginHelper(rpcClient, restClient);
        SimplePlugin analyticsPlugin = new SimplePlugin("com.atlassian.analytics.analytics-client");
        // A missing plugin only prints a note; the enable or disable below is still attempted.
        if(!rpcClient.getAdminSession().getPluginComponent().isPluginInstalled(analyticsPlugin))
        {
            System.out.println("Analytics plugin is not installed.");
        }
        if (enable) {
            defaultPluginHelper.enablePlugin(analyticsPlugin);
        } else {
            defaultPluginHelper.disablePlugin(analyticsPlugin);
        }
    }

    @Override
    public void acknowledgeChangesToPrivacyPolicy(boolean acknowledged) {
        String policyKey = "com.atlassian.analytics.client.configuration..policy_acknowledged";
        // Boolean.valueOf(acknowledged).toString() yields "true" or "false", which is stored as
        // the setting's string value.
        restClient.getAdminSession().getPluginSettingsRest().put(policyKey, Boolean.valueOf(acknowledged).toString());
    }

    @Override
    public void acknowledgeNPSIsInstalled(boolean acknowledged) {
        String npsAcknowledgeKey = "com.atlassian.nps.plugin.status.nps_acknowledged";
        restClient.getAdminSession().getPluginSettingsRest().put(npsAcknowledgeKey, Boolean.valueOf(acknowledged).toString());
    }

    @Override
    public void setAnalyticsLastUploadDate(String date) {
        // The date string is stored as given, so the caller decides its format.
        restClient.getAdminSession().getPluginSettingsRest().put(analyticsUploadDate, date);
    }

    @Override
    public void setNpsEnabled(boolean enabled) {
        // Boolean.toString gives the same "true" or "false" text as the acknowledgement setters.
        restClient.getAdminSession().getPluginSettingsRest().put(npsEnabled, Boolean.toString(enabled));
    }
}
