// Stand-in for the pageobjects library's Conditions: builds timed conditions.
package com.atlassian.pageobjects.elements.query;

import java.util.function.Supplier;

import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;

public final class Conditions {
    private static final long INTERVAL = 100;

    private Conditions() {
    }

    /** True when the query's current value matches; waits as long as the query does. */
    public static <T> TimedCondition forMatcher(final TimedQuery<T> query, final Matcher<? super T> matcher) {
        return new TimedCondition() {
            @Override
            public Boolean now() {
                return matcher.matches(query.now());
            }

            @Override
            public long defaultTimeout() {
                return query.defaultTimeout();
            }

            @Override
            public long interval() {
                return query.interval();
            }

            @Override
            public String toString() {
                return query + " matches " + StringDescription.toString(matcher);
            }
        };
    }

    /** A condition asking the supplier on every evaluation. */
    public static TimedCondition forSupplier(final long timeout, final String description, final Supplier<Boolean> supplier) {
        return new TimedCondition() {
            @Override
            public Boolean now() {
                return supplier.get();
            }

            @Override
            public long defaultTimeout() {
                return timeout;
            }

            @Override
            public long interval() {
                return INTERVAL;
            }

            @Override
            public String toString() {
                return description;
            }
        };
    }
}
