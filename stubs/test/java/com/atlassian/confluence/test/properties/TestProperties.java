// Stand-in for the Confluence test library's TestProperties: how the tested Confluence runs.
package com.atlassian.confluence.test.properties;

public final class TestProperties {
    private TestProperties() {
    }

    /** Cloud mode: the system property "ondemand" is "true". */
    public static boolean isOnDemandMode() {
        return Boolean.getBoolean("ondemand");
    }

    /** The stand-in host has no a-la-carte cloud flavour. */
    public static boolean isOnDemandAlaCarte() {
        return false;
    }
}
