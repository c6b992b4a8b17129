// Stand-in for SAL's UserManager: who is making the current request, and whether a user is a system administrator.
package com.atlassian.sal.api.user;

public interface UserManager {
    UserKey getRemoteUserKey();

    boolean isSystemAdmin(UserKey userKey);
}
