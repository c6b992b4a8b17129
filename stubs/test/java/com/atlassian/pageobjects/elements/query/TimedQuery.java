// Stand-in for the pageobjects library's TimedQuery: a value that can be polled until it settles.
package com.atlassian.pageobjects.elements.query;

public interface TimedQuery<T> {
    /** The value right now. */
    T now();

    /** How long a wait on this query lasts, in milliseconds. */
    long defaultTimeout();

    /** How long to sleep between two evaluations, in milliseconds. */
    long interval();
}
