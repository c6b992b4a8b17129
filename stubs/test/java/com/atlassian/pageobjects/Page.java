// Stand-in for the pageobjects library's Page: a page object that can be navigated to.
package com.atlassian.pageobjects;

public interface Page {
    /** The page's path, relative to the product's base URL. */
    String getUrl();
}
