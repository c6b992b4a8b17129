package com.atlassian.nps.plugin.utils;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

/**
 * This is the single place per-user code reads the current user from. A null key means nobody is
 * logged in, and nothing gets stored.
 */
public class UserHelper {
    private final UserManager userManager;

    public UserHelper(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * @return the key of the user making the current request, or null when nobody is logged in
     */
    public UserKey getUserKey() {
        return userManager.getRemoteUserKey();
    }
}
