// Stand-in for the Stash/Bitbucket test library's DefaultFuncTestData: the users the stand-in host has.
package com.atlassian.stash.test;

public final class DefaultFuncTestData {
    private DefaultFuncTestData() {
    }

    public static String getRegularUser() {
        return "user";
    }

    public static String getRegularUserPassword() {
        return "user";
    }

    public static String getAdminUser() {
        return "admin";
    }

    public static String getAdminPassword() {
        return "admin";
    }
}
