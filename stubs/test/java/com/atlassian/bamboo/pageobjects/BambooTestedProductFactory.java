// Stand-in for the Bamboo test library's product factory: starts the stand-in host and builds its Bamboo.
package com.atlassian.bamboo.pageobjects;

import standin.host.ProductHost;

public final class BambooTestedProductFactory {
    private BambooTestedProductFactory() {
    }

    public static BambooTestedProduct create() {
        ProductHost.start();
        return new BambooTestedProduct(ProductHost.baseUrl("bamboo"));
    }
}
