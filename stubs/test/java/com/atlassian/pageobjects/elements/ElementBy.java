// Stand-in for the pageobjects library's @ElementBy: locates a page object's element field.
package com.atlassian.pageobjects.elements;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ElementBy {
    String id() default "";

    String cssSelector() default "";
}
