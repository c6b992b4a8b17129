// Stand-in for the pageobjects library's Queries: timed queries over plain suppliers.
package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.google.common.base.Supplier;

public final class Queries {
    private Queries() {
    }

    /** A query asking the supplier on every evaluation, with the DEFAULT timeout. */
    public static <T> TimedQuery<T> forSupplier(final Timeouts timeouts, final Supplier<T> supplier) {
        return new TimedQuery<T>() {
            @Override
            public T now() {
                return supplier.get();
            }

            @Override
            public long defaultTimeout() {
                return timeouts.timeoutFor(TimeoutType.DEFAULT);
            }

            @Override
            public long interval() {
                return timeouts.timeoutFor(TimeoutType.EVALUATION_INTERVAL);
            }

            @Override
            public String toString() {
                return "query over " + supplier;
            }
        };
    }
}
