// Stand-in for the FishEye test library's login page: the stand-in host's login form.
package com.atlassian.fisheye.pages;

import com.atlassian.fisheye.functest.util.WebDriverHelper;
import com.atlassian.fisheye.test.data.TestUser;
import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.WebDriverTestedProduct;
import com.google.inject.Inject;

public class LoginPage implements Page {
    @Inject
    private WebDriverTestedProduct product;

    /** Goes to the login page. */
    public static LoginPage loginPage(WebDriverHelper helper) {
        return helper.getPageBinder().navigateToAndBind(LoginPage.class);
    }

    /** Logs in; the host's form has no "remember me", so rememberMe is not used. */
    public void login(String username, String password, boolean rememberMe) {
        product.logIn(username, password);
    }

    public void login(TestUser user) {
        login(user.username, user.password, false);
    }

    @Override
    public String getUrl() {
        return "/login";
    }
}
