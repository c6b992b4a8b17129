// Stand-in for the pageobjects library's TimedElement: an element's state as conditions to wait on.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.TimedCondition;

public interface TimedElement {
    TimedCondition isPresent();

    TimedCondition isVisible();

    TimedCondition isEnabled();
}
