// Stand-in for the pageobjects library's PageBinder: builds page objects and wires their elements.
package com.atlassian.pageobjects;

public interface PageBinder {
    /** Builds the page object from the arguments and fills its injected and @ElementBy fields. */
    <P> P bind(Class<P> pageClass, Object... args);

    /** Loads the page (product base URL + getUrl()) in the browser, then binds it. */
    <P extends Page> P navigateToAndBind(Class<P> pageClass, Object... args);
}
