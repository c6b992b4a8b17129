// Stand-in for the products' login page forms: the stand-in host's login form (#username, #password,
// #login-submit), shared by every product's login page object.
package com.atlassian.webdriver.pageobjects;

import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.google.inject.Inject;

public class HostLoginForm {
    @Inject
    private Timeouts timeouts;

    @ElementBy(id = "login-form")
    private PageElement form;

    @ElementBy(id = "username")
    private PageElement username;

    @ElementBy(id = "password")
    private PageElement password;

    @ElementBy(id = "login-submit")
    private PageElement submit;

    @ElementBy(id = "login-error")
    private PageElement error;

    /** Fills in and submits the form; fails if the host turns the login down. */
    public void logIn(String user, String pass) {
        username.clear().type(user);
        password.clear().type(pass);
        submit.click();
        Poller.waitUntilTrue("The login form should have been answered.",
                Conditions.forSupplier(timeouts.timeoutFor(TimeoutType.SLOW_PAGE_LOAD), "login answered",
                        () -> error.isPresent() || !form.isPresent()));
        if (error.isPresent()) {
            throw new IllegalStateException("The host refused the login of user '" + user + "'");
        }
    }
}
