// Stand-in for the pageobjects library's DefaultTimeouts.
package com.atlassian.pageobjects.elements.timeout;

public class DefaultTimeouts implements Timeouts {
    @Override
    public long timeoutFor(TimeoutType timeoutType) {
        switch (timeoutType) {
            case SLOW_PAGE_LOAD:
                return 20000;
            case EVALUATION_INTERVAL:
                return 100;
            case DEFAULT:
            default:
                return 5000;
        }
    }
}
