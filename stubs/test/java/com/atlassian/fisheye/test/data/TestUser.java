// Stand-in for the FishEye test library's TestUser: users of the tested FishEye/Crucible.
package com.atlassian.fisheye.test.data;

public class TestUser {
    public static final TestUser ADMIN = new TestUser("admin", "admin");

    public final String username;
    public final String password;

    public TestUser(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
