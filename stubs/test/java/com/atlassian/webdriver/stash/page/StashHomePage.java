// Stand-in for the Stash/Bitbucket test library's home page: the stand-in host's home page.
package com.atlassian.webdriver.stash.page;

public class StashHomePage extends StashPage {
    @Override
    public String getUrl() {
        return "/";
    }
}
