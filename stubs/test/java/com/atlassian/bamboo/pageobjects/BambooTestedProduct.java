// Stand-in for the Bamboo test library's tested product: drives the stand-in host's Bamboo through HtmlUnit.
package com.atlassian.bamboo.pageobjects;

import com.atlassian.bamboo.pageobjects.pages.BambooLoginPage;
import com.atlassian.bamboo.pageobjects.pages.global.BambooDashboardPage;
import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.WebDriverTestedProduct;

public class BambooTestedProduct extends WebDriverTestedProduct {
    public BambooTestedProduct(String baseUrl) {
        super(baseUrl);
    }

    public BambooLoginPage gotoLoginPage() {
        return visit(BambooLoginPage.class);
    }

    public BambooDashboardPage gotoHomePage() {
        return visit(BambooDashboardPage.class);
    }

    /** Logs out, then goes to the given page (bound anew). */
    @SuppressWarnings("unchecked")
    public <P extends Page> P logout(P nextPage) {
        logOut();
        return (P) visit(nextPage.getClass());
    }

    /** Who last logged in through the login page, or null. */
    public String getLoggedInUsername() {
        return getLastLoggedInUsername();
    }

    /** The password of who last logged in through the login page, or null. */
    public String getLoggedInCredentials() {
        return getLastLoggedInPassword();
    }

    public boolean isOnDemandInstance() {
        return Boolean.getBoolean("ondemand");
    }
}
