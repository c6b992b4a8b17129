// Stand-in for the webdriver pageobjects library's tested product: one product of the stand-in host,
// driven through the shared browser, with its base URL and its PageBinder. The products' logins and
// logouts go through the host's login form and /logout.
package com.atlassian.webdriver.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.binder.InjectPageBinder;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.browsers.WebDriverBrowserAutoInstall;

public abstract class WebDriverTestedProduct {
    private final ProductInstance productInstance;
    private final WebDriverTester tester;
    private final PageBinder pageBinder;
    private volatile String loggedInUsername;
    private volatile String loggedInPassword;

    protected WebDriverTestedProduct(AtlassianWebDriver driver, String baseUrl) {
        this.productInstance = new ProductInstance(baseUrl);
        this.tester = new WebDriverTester(driver);
        this.pageBinder = new InjectPageBinder(this);
    }

    /** A product over the browser shared by the whole JVM. */
    protected WebDriverTestedProduct(String baseUrl) {
        this(WebDriverBrowserAutoInstall.INSTANCE.getDriver(), baseUrl);
    }

    public PageBinder getPageBinder() {
        return pageBinder;
    }

    public ProductInstance getProductInstance() {
        return productInstance;
    }

    public WebDriverTester getTester() {
        return tester;
    }

    public <P extends Page> P visit(Class<P> pageClass, Object... args) {
        return pageBinder.navigateToAndBind(pageClass, args);
    }

    /** Logs in through the host's login form, which the browser must be showing. */
    public void logIn(String username, String password) {
        pageBinder.bind(HostLoginForm.class).logIn(username, password);
        loggedInUsername = username;
        loggedInPassword = password;
    }

    /**
     * Logs in through the host's login form, which the browser must be showing, then binds the next page,
     * loading it unless the login already landed on it.
     */
    public <P extends Page> P logIn(String username, String password, Class<P> nextPage, Object... args) {
        logIn(username, password);
        P page = pageBinder.bind(nextPage, args);
        String url = productInstance.getBaseUrl() + page.getUrl();
        if (!url.equals(tester.getDriver().getCurrentUrl())) {
            tester.gotoUrl(url);
        }
        return page;
    }

    /** Ends the browser's session with this product through its /logout page. */
    public void logOut() {
        tester.gotoUrl(productInstance.getBaseUrl() + "/logout");
    }

    /** Who last logged in through the login form, or null. */
    protected String getLastLoggedInUsername() {
        return loggedInUsername;
    }

    /** The password of who last logged in through the login form, or null. */
    protected String getLastLoggedInPassword() {
        return loggedInPassword;
    }
}
