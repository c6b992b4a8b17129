// Stand-in for the Stash/Bitbucket test library's login page: the stand-in host's login form.
package com.atlassian.webdriver.stash.page;

public class StashLoginPage extends StashPage {
    /** Logs in through the form, then binds the next page (loading it unless the login landed there). */
    public <P extends StashPage> P login(String username, String password, Class<P> nextPage, Object... args) {
        return product.logIn(username, password, nextPage, args);
    }

    @Override
    public String getUrl() {
        return "/login";
    }
}
