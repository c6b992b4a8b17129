// Stand-in for the pageobjects library's TestedProductFactory: starts the stand-in host and builds a product.
package com.atlassian.pageobjects;

import com.atlassian.webdriver.pageobjects.WebDriverTestedProduct;

import standin.host.ProductHost;

public final class TestedProductFactory {
    private TestedProductFactory() {
    }

    public static <P extends WebDriverTestedProduct> P create(Class<P> productClass) {
        ProductHost.start();
        try {
            return productClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create tested product " + productClass.getName(), e);
        }
    }
}
