// Stand-in for the pageobjects library's injecting PageBinder: constructs page objects, injects their
// @Inject fields by type and fills their @ElementBy fields with lazily found elements.
package com.atlassian.pageobjects.binder;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.pageobjects.WebDriverTestedProduct;
import com.google.common.primitives.Primitives;
import com.google.inject.Inject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.openqa.selenium.By;

public class InjectPageBinder implements PageBinder {
    private final WebDriverTestedProduct product;
    private final AtlassianWebDriver driver;
    private final Timeouts timeouts = new DefaultTimeouts();
    private final PageElementFinder finder;

    public InjectPageBinder(WebDriverTestedProduct product) {
        this.product = product;
        this.driver = product.getTester().getDriver();
        this.finder = new PageElementFinder(driver, timeouts);
    }

    @Override
    public <P> P bind(Class<P> pageClass, Object... args) {
        P page = construct(pageClass, args);
        for (Class<?> type = pageClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (field.isAnnotationPresent(Inject.class)) {
                    set(field, page, injectable(field));
                } else if (field.isAnnotationPresent(ElementBy.class)) {
                    set(field, page, finder.find(locator(field)));
                }
            }
        }
        return page;
    }

    @Override
    public <P extends Page> P navigateToAndBind(Class<P> pageClass, Object... args) {
        P page = bind(pageClass, args);
        driver.get(product.getProductInstance().getBaseUrl() + page.getUrl());
        return page;
    }

    /**
     * Only these fixed objects can be injected, the first of matching type winning in this order;
     * the library's binder injects through Guice.
     */
    private Object injectable(Field field) {
        List<Object> candidates = Arrays.<Object>asList(this, finder, driver, product, product.getTester(),
                product.getProductInstance(), timeouts);
        for (Object candidate : candidates) {
            if (field.getType().isInstance(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Nothing to inject into " + field);
    }

    private static By locator(Field field) {
        ElementBy elementBy = field.getAnnotation(ElementBy.class);
        if (!elementBy.id().isEmpty()) {
            return By.id(elementBy.id());
        }
        if (!elementBy.cssSelector().isEmpty()) {
            return By.cssSelector(elementBy.cssSelector());
        }
        throw new IllegalStateException("@ElementBy without a locator on " + field);
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set " + field, e);
        }
    }

    private static <P> P construct(Class<P> pageClass, Object[] args) {
        for (Constructor<?> constructor : pageClass.getDeclaredConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                try {
                    constructor.setAccessible(true);
                    return pageClass.cast(constructor.newInstance(args));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct " + pageClass.getName(), e);
                }
            }
        }
        throw new IllegalStateException("No constructor of " + pageClass.getName() + " takes " + Arrays.toString(args));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = Primitives.wrap(types[i]);
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
