// Stand-in for the pageobjects library's Poller: waits for timed conditions, failing with AssertionError.
package com.atlassian.pageobjects.elements.query;

public final class Poller {
    private Poller() {
    }

    public static void waitUntilTrue(TimedCondition condition) {
        waitUntil(null, condition, true);
    }

    public static void waitUntilTrue(String message, TimedCondition condition) {
        waitUntil(message, condition, true);
    }

    public static void waitUntilFalse(TimedCondition condition) {
        waitUntil(null, condition, false);
    }

    public static void waitUntilFalse(String message, TimedCondition condition) {
        waitUntil(message, condition, false);
    }

    /** Evaluates the condition every interval until it has the expected value or its timeout has passed. */
    private static void waitUntil(String message, TimedCondition condition, boolean expected) {
        long deadline = System.currentTimeMillis() + condition.defaultTimeout();
        RuntimeException lastFailure = null;
        while (true) {
            try {
                if (Boolean.valueOf(expected).equals(condition.now())) {
                    return;
                }
                lastFailure = null;
            } catch (RuntimeException e) {
                lastFailure = e;
            }
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
            try {
                Thread.sleep(condition.interval());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        String detail = "Condition <" + condition + "> was not " + expected + " within "
                + condition.defaultTimeout() + " ms";
        AssertionError error = new AssertionError(message == null ? detail : message + " (" + detail + ")");
        if (lastFailure != null) {
            error.initCause(lastFailure);
        }
        throw error;
    }
}
