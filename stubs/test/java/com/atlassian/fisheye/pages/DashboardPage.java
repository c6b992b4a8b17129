// Stand-in for the FishEye test library's dashboard page: the stand-in host's home page.
package com.atlassian.fisheye.pages;

import com.atlassian.fisheye.functest.util.WebDriverHelper;
import com.atlassian.pageobjects.Page;

public class DashboardPage implements Page {
    public static DashboardPage gotoDashboard(WebDriverHelper helper) {
        return helper.getPageBinder().navigateToAndBind(DashboardPage.class);
    }

    @Override
    public String getUrl() {
        return "/";
    }
}
