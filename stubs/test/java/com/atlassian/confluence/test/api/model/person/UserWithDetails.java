// Stand-in for the Confluence test library's UserWithDetails: a user and the password to log in with.
package com.atlassian.confluence.test.api.model.person;

public class UserWithDetails {
    public static final UserWithDetails ADMIN = new UserWithDetails("admin", "admin");

    private final String username;
    private final String password;

    public UserWithDetails(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
