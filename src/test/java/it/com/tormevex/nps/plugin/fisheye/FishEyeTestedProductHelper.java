/*
 * Supplies the FishEye and Crucible side of the product-neutral NPS tests: fixed names and
 * credentials, browser navigation through page objects on the WebDriverHelper, and server state
 * changes made over REST. State changes are HTTP PUT requests sent with admin basic-auth
 * credentials. Most of them go through updateFecruPluginSettings, which writes one string value
 * under a named global plugin setting. The analytics plugin itself is toggled through a separate
 * plugin REST endpoint. The server address is read from the baseurl.fecru system property when the
 * helper is built.
 */
package it.com.tormevex.nps.plugin.fisheye;

import com.atlassian.crowd.acceptance.tests.rest.BasicAuthFilter;
import com.atlassian.fisheye.functest.util.WebDriverHelper;
import com.atlassian.fisheye.pages.DashboardPage;
import com.atlassian.fisheye.pages.LoginPage;
import com.atlassian.fisheye.pages.LogoutPage;
import com.atlassian.fisheye.pages.admin.AdminAnalyticsPage;
import com.atlassian.fisheye.test.data.TestUser;
import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.nps.plugin.TestedProductHelper;

public class FishEyeTestedProductHelper implements TestedProductHelper 
{
    /**
     * Each setting key is appended after a slash to FECRU_PLUGINSETTINGS_REST_PATH by
     * updateFecruPluginSettings and used exactly as written.
     */
    public static final String ANALYTICS_ENABLED_KEY = "com.atlassian.analytics.client.configuration..analytics_enabled";
    public static final String ANALYTICS_POLICY_KEY = "com.atlassian.analytics.client.configuration..policy_acknowledged";
    public static final String ANALYTICS_UPLOAD_KEY = "com.atlassian.analytics.client.upload.last_date";
    public static final String NPS_ACKNOWLEDGED_KEY = "com.atlassian.nps.plugin.status.nps_acknowledged";
    public static final String NPS_ENABLED_KEY = "com.atlassian.nps.plugin.status.nps_enabled";
    /**
     * Relative to baseUrl; enableAnalyticsPlugin sends the plugin's enabled state to this path.
     */
    public static final String ANALYTICS_PLUGIN_REST_PATH = "/rest/plugins/1.0/com.atlassian.analytics.analytics-client-key";
    public static final String FECRU_PLUGINSETTINGS_REST_PATH = "/rest-service-fecru/admin/pluginsettings/global";
    
    private final String baseUrl;
    private WebDriverHelper helper;
    private Gson gson;
    
    public FishEyeTestedProductHelper(final WebDriverHelper helper)
    {
        this.helper = helper;
        // Read separately from the test class but with the same property name and default, so both
        // target the same instance unless the property changes between the two reads.
        this.baseUrl =  System.getProperty("baseurl.fecru", "http://localhost:1990/fecru");
        this.gson = new Gson();
    }
    
    @Override
    public String getProductName() 
    {
        return "FishEye and Crucible";
    }

    @Override
    public String getRestPath() 
    {
        // Prefixed with baseUrl, so the NPS config endpoint follows the baseurl.fecru property
        // like every other request here.
        return baseUrl + "/rest/nps/1.0/config";
    }

    @Override
    public String getUsername() 
    {
        return "testuser";
    }

    @Override
    public String getPassword() 
    {
        return "testuser";
    }

    @Override
    public void logInAndVisitHomePage() 
    {
        // Logs in as the fixed testuser account, not as the admin user that the REST calls
        // authenticate with.
        LoginPage loginPage = LoginPage.loginPage(helper);
        loginPage.login(getUsername(), getPassword(), false);
    }

    @Override
    public void logInAsSysadmin() 
    {
        LoginPage.loginPage(helper).login(TestUser.ADMIN);
    }

    @Override
    public void logOut() 
    {
        LogoutPage.logoutPage(helper).logout();
    }

    @Override
    public void visitHomePage() 
    {
        DashboardPage.gotoDashboard(helper);
    }

    @Override
    public void visitLogInPage() 
    {
        LoginPage.loginPage(helper);
    }

    @Override
    public void visitAnalyticsAdminPage() 
    {
        AdminAnalyticsPage.goTo(helper);
    }

    @Override
    public void enableAnalyticsPlugin(boolean enable) 
    {
        // A new Jersey client is built per call. The body serialises to JSON such as
        // {"enabled":true} and is sent with the plugin media type under admin credentials.
        WebResource upmResource = new Client().resource(baseUrl).path(ANALYTICS_PLUGIN_REST_PATH);
        upmResource.addFilter(new BasicAuthFilter(TestUser.ADMIN.username, TestUser.ADMIN.password));
        upmResource.header("Content-type", "application/vnd.atl.plugins.plugin+json").put(gson.toJson(new AnalyticPluginRestDataObject(enable)));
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
    public boolean isCloudInstance() 
    {
        return false;
    }

    @Override
    public void acknowledgeChangesToPrivacyPolicy(boolean acknowledged) 
    {
        // Boolean.valueOf(...).toString() yields the text true or false, and that text is what the
        // settings endpoint receives as the value.
        updateFecruPluginSettings(ANALYTICS_POLICY_KEY, Boolean.valueOf(acknowledged).toString());      
    }

    @Override
    public void acknowledgeNPSIsInstalled(boolean acknowledged) 
    {
        updateFecruPluginSettings(NPS_ACKNOWLEDGED_KEY, Boolean.valueOf(acknowledged).toString());      
    }

    @Override
    public void setAnalyticsLastUploadDate(String date) 
    {
        // The date string is passed through unchanged. A null date leaves the value field out,
        // because Gson omits nulls by default, and the body becomes an empty JSON object.
        updateFecruPluginSettings(ANALYTICS_UPLOAD_KEY, date);      
    }

    @Override
    public void setNpsEnabled(boolean enabled) 
    {
        updateFecruPluginSettings(NPS_ENABLED_KEY, Boolean.valueOf(enabled).toString());            
    }
    
    @Override
    public void disableSiteFeature(final String featureKey) 
    {
    }

    @Override
    public void enableSiteFeature(final String featureKey) 
    {
    }
    
    /**
     * Example: acknowledgeNPSIsInstalled(true) sends a PUT of {"value":"true"} to the global
     * settings path followed by /com.atlassian.nps.plugin.status.nps_acknowledged, authenticated
     * as the admin test user.
     */
    private void updateFecruPluginSettings(final String property, final String value) 
    {
        final FecruPluginSettingsDataObject data = new FecruPluginSettingsDataObject(value);
        WebResource upmResource = new Client().resource(baseUrl).path(FECRU_PLUGINSETTINGS_REST_PATH + "/" + property);
        upmResource.addFilter(new BasicAuthFilter(TestUser.ADMIN.username, TestUser.ADMIN.password));
        upmResource.header("Content-type", "application/json").put(gson.toJson(data));
    }

    /**
     * Not part of TestedProductHelper; FishEyeNpsTest calls it in setUp before each test.
     */
    public void enableAnalytics() {
        updateFecruPluginSettings(ANALYTICS_ENABLED_KEY, Boolean.valueOf(true).toString());        
    }
    
    /**
     * Request body for the plugin settings call; Gson serialises its single field, so the JSON is
     * {"value": ...}, and in the code here only that serialisation reads the field.
     */
    public class FecruPluginSettingsDataObject
    {
        private String value;
        
        public FecruPluginSettingsDataObject(final String value) 
        {
            this.value = value;
        }
    }
    
    /**
     * Request body for the analytics plugin call, serialised by Gson as {"enabled":true} or
     * {"enabled":false}.
     */
    public class AnalyticPluginRestDataObject
    {
        private boolean enabled;
        
        public AnalyticPluginRestDataObject(final boolean enabled) 
        {
            this.enabled = enabled;
        }
    }
    
}
