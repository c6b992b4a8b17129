// Stand-in for the pageobjects library's PageElement: an element found anew on every call.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;

public interface PageElement {
    /** Waits for the element to be visible, then clicks it. */
    PageElement click();

    /** Waits for the element (an option, radio or checkbox) to be visible, then selects it. */
    PageElement select();

    /** Waits for the element to be visible, then types into it. */
    PageElement type(CharSequence... text);

    /** Waits for the element to be visible, then clears its value. */
    PageElement clear();

    /** Waits for the element to be present. */
    boolean isSelected();

    /** Waits for the element to be present. */
    boolean isEnabled();

    /** Whether the element is in the page now (no waiting). */
    boolean isPresent();

    /** Waits for the element to be present; whether its attribute {@code name} equals {@code value}. */
    boolean hasAttribute(String name, String value);

    TimedElement timed();

    /** The same element, waiting by the given timeout. */
    PageElement withTimeout(TimeoutType timeoutType);
}
