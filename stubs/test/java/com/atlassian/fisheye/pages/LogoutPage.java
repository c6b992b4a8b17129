// Stand-in for the FishEye test library's logout page: the stand-in host's /logout.
package com.atlassian.fisheye.pages;

import com.atlassian.fisheye.functest.util.WebDriverHelper;
import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.WebDriverTestedProduct;
import com.google.inject.Inject;

public class LogoutPage implements Page {
    @Inject
    private WebDriverTestedProduct product;

    public static LogoutPage logoutPage(WebDriverHelper helper) {
        return helper.getPageBinder().bind(LogoutPage.class);
    }

    /** Ends the session: the host then shows its login page. */
    public void logout() {
        product.logOut();
    }

    @Override
    public String getUrl() {
        return "/logout";
    }
}
