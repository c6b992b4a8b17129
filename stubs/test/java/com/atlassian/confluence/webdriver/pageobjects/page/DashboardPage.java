// Stand-in for the Confluence test library's dashboard page: the stand-in host's home page.
package com.atlassian.confluence.webdriver.pageobjects.page;

import com.atlassian.pageobjects.Page;

public class DashboardPage implements Page {
    @Override
    public String getUrl() {
        return "/";
    }
}
