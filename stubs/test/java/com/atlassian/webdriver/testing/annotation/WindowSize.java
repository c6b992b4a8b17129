// Stand-in for the webdriver testing library's @WindowSize: the browser window size a test wants.
package com.atlassian.webdriver.testing.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Inherited
public @interface WindowSize {
    int width();

    int height();
}
