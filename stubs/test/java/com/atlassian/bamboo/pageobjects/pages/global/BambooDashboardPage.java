// Stand-in for the Bamboo test library's dashboard page: the stand-in host's home page.
package com.atlassian.bamboo.pageobjects.pages.global;

import com.atlassian.pageobjects.Page;

public class BambooDashboardPage implements Page {
    @Override
    public String getUrl() {
        return "/";
    }
}
