// Stand-in for the webdriver library's AtlassianWebDriver: a real browser, HtmlUnit with JavaScript on.
package com.atlassian.webdriver;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

public class AtlassianWebDriver extends HtmlUnitDriver {
    /** Scripts due this soon after a page load (e.g. jQuery's ready handlers) belong to the load. */
    private static final long PAGE_LOAD_SCRIPTS_MS = 250;

    public AtlassianWebDriver() {
        super(BrowserVersion.CHROME, true);
    }

    @Override
    protected WebClient modifyWebClient(WebClient client) {
        WebClient webClient = super.modifyWebClient(client);
        webClient.getOptions().setJavaScriptEnabled(true);
        webClient.getOptions().setCssEnabled(true);
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
        webClient.getOptions().setPrintContentOnFailingStatusCode(false);
        return webClient;
    }

    /**
     * Loads the page like a real browser does: returns once it is loaded and its ready handlers (which jQuery 3
     * runs from a timer) have run, so page objects never act on a page whose scripts have not started.
     */
    @Override
    public void get(String url) {
        super.get(url);
        getWebClient().waitForBackgroundJavaScriptStartingBefore(PAGE_LOAD_SCRIPTS_MS);
    }

    /** Forgets every cookie the browser holds, for every site and path. */
    public void clearAllCookies() {
        getWebClient().getCookieManager().clearCookies();
    }
}
