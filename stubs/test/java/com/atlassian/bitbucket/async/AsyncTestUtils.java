// Stand-in for the Bitbucket test library's AsyncTestUtils: polls a condition until it holds or time runs out.
package com.atlassian.bitbucket.async;

import org.hamcrest.Description;
import org.hamcrest.StringDescription;

public final class AsyncTestUtils {
    private static final long INTERVAL = 100;

    private AsyncTestUtils() {
    }

    /** Tests the condition every 100 ms; throws AssertionError, described by the condition, after timeoutMs. */
    public static void waitFor(WaitCondition condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        Exception lastFailure = null;
        while (true) {
            try {
                if (condition.test()) {
                    return;
                }
                lastFailure = null;
            } catch (Exception e) {
                lastFailure = e;
            }
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Description description = new StringDescription();
        try {
            condition.describeFailure(description);
        } catch (Exception e) {
            description.appendText("(could not describe the failure: " + e + ")");
        }
        AssertionError error = new AssertionError("Timed out after " + timeoutMs + " ms: " + description);
        if (lastFailure != null) {
            error.initCause(lastFailure);
        }
        throw error;
    }
}
