// Stand-in for the pageobjects library's TimeoutType: the kinds of waits.
package com.atlassian.pageobjects.elements.timeout;

public enum TimeoutType {
    DEFAULT,
    SLOW_PAGE_LOAD,
    /** How long to sleep between two evaluations of a timed query. */
    EVALUATION_INTERVAL
}
