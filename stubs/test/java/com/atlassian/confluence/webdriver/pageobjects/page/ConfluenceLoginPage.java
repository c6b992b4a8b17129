// Stand-in for the Confluence test library's login page: the stand-in host's login page.
package com.atlassian.confluence.webdriver.pageobjects.page;

import com.atlassian.pageobjects.Page;

public class ConfluenceLoginPage implements Page {
    @Override
    public String getUrl() {
        return "/login";
    }
}
