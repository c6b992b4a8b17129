// Stand-in for the pageobjects library's Timeouts: how long each kind of wait lasts.
package com.atlassian.pageobjects.elements.timeout;

public interface Timeouts {
    /** In milliseconds. */
    long timeoutFor(TimeoutType timeoutType);
}
