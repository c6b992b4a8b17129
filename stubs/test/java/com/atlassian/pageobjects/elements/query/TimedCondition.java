// Stand-in for the pageobjects library's TimedCondition: a boolean timed query.
package com.atlassian.pageobjects.elements.query;

public interface TimedCondition extends TimedQuery<Boolean> {
}
