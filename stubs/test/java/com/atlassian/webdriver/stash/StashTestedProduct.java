// Stand-in for the Stash/Bitbucket test library's tested product: drives the stand-in host's Bitbucket.
package com.atlassian.webdriver.stash;

import com.atlassian.webdriver.pageobjects.WebDriverTestedProduct;

import standin.host.ProductHost;

public class StashTestedProduct extends WebDriverTestedProduct {
    /** Made by TestedProductFactory, which starts the host first. */
    public StashTestedProduct() {
        super(ProductHost.baseUrl("bitbucket"));
    }
}
