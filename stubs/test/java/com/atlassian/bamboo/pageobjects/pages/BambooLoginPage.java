// Stand-in for the Bamboo test library's login page: the stand-in host's login form.
package com.atlassian.bamboo.pageobjects.pages;

import com.atlassian.bamboo.pageobjects.BambooTestedProduct;
import com.atlassian.bamboo.pageobjects.pages.global.BambooDashboardPage;
import com.atlassian.pageobjects.Page;
import com.google.inject.Inject;

public class BambooLoginPage implements Page {
    @Inject
    private BambooTestedProduct product;

    public BambooDashboardPage loginAsSysAdmin() {
        return product.logIn("admin", "admin", BambooDashboardPage.class);
    }

    @Override
    public String getUrl() {
        return "/login";
    }
}
