/*
 * Product-specific hooks given to the shared NPS test executor. They log in, navigate pages,
 * toggle anonymous access, site features and analytics or NPS settings, and report the product's
 * name, REST path and credentials.
 */
package it.com.tormevex.nps.plugin;

public interface TestedProductHelper {
    String getProductName();

    String getRestPath();

    String getUsername();

    String getPassword();

    void logInAndVisitHomePage();

    void logInAsSysadmin();

    void logOut();

    void visitHomePage();

    void visitLogInPage();

    void visitAnalyticsAdminPage();

    void disableAnonymousAccess();

    void enableAnonymousAccess();

    void disableSiteFeature(String featureKey);

    void enableSiteFeature(String featureKey);

    void enableAnalyticsPlugin(boolean enable);

    boolean isCloudInstance();

    void acknowledgeChangesToPrivacyPolicy(boolean toggle);

    void acknowledgeNPSIsInstalled(boolean toggle);

    void setAnalyticsLastUploadDate(String date);

    void setNpsEnabled(boolean toggle);
}
