// Stand-in for the Stash/Bitbucket test library's StashPage: a page of the tested Bitbucket.
package com.atlassian.webdriver.stash.page;

import com.atlassian.pageobjects.Page;
import com.atlassian.webdriver.stash.StashTestedProduct;
import com.google.inject.Inject;

public abstract class StashPage implements Page {
    @Inject
    protected StashTestedProduct product;
}
