// Stand-in for the FishEye test library's analytics admin page: the stand-in host's analytics admin page.
package com.atlassian.fisheye.pages.admin;

import com.atlassian.fisheye.functest.util.WebDriverHelper;
import com.atlassian.pageobjects.Page;

public class AdminAnalyticsPage implements Page {
    public static AdminAnalyticsPage goTo(WebDriverHelper helper) {
        return helper.getPageBinder().navigateToAndBind(AdminAnalyticsPage.class);
    }

    @Override
    public String getUrl() {
        return "/plugins/servlet/analytics/configuration";
    }
}
