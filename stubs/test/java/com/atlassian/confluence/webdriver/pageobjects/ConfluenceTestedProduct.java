// Stand-in for the Confluence test library's tested product: drives the stand-in host's Confluence.
package com.atlassian.confluence.webdriver.pageobjects;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceLoginPage;
import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.pageobjects.WebDriverTestedProduct;

public class ConfluenceTestedProduct extends WebDriverTestedProduct {
    public ConfluenceTestedProduct(String baseUrl) {
        super(baseUrl);
    }

    /** Logs the user in through the login page, then binds the given page (loading it if needed). */
    public <P extends Page> P login(UserWithDetails user, Class<P> nextPage, Object... args) {
        visit(ConfluenceLoginPage.class);
        return logIn(user.getUsername(), user.getPassword(), nextPage, args);
    }
}
