// Stand-in for the Stash/Bitbucket test library's analytics settings page: the host's analytics admin page.
package com.atlassian.webdriver.stash.page.admin;

import com.atlassian.webdriver.stash.page.StashPage;

public class AnalyticsSettingsPage extends StashPage {
    @Override
    public String getUrl() {
        return "/plugins/servlet/analytics/configuration";
    }
}
