// Stand-in for the host products' global permission service: whether anonymous users may use the site.
package com.atlassian.sal.api.permission;

public interface AnonymousAccessService {
    boolean isAnonymousAccessEnabled();
}
