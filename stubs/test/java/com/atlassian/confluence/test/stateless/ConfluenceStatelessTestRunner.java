// Stand-in for the Confluence test library's stateless test runner: starts the stand-in host, sets up the
// class's static @Fixture fields once, and injects @Inject fields (static and instance) by type.
package com.atlassian.confluence.test.stateless;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.TestFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkField;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

import standin.host.ProductHost;

public class ConfluenceStatelessTestRunner extends BlockJUnit4ClassRunner {
    private static ConfluenceTestedProduct product;
    private static ConfluenceRestClient restClient;
    private static ConfluenceRpcClient rpcClient;

    public ConfluenceStatelessTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement classBlock(RunNotifier notifier) {
        final Statement tests = super.classBlock(notifier);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                setUpClass();
                tests.evaluate();
            }
        };
    }

    @Override
    protected Object createTest() throws Exception {
        Object test = super.createTest();
        injectFields(test);
        return test;
    }

    private void setUpClass() throws IllegalAccessException {
        startProduct();
        for (FrameworkField field : getTestClass().getAnnotatedFields(Fixture.class)) {
            if (field.isStatic()) {
                Object fixture = field.get(null);
                if (fixture instanceof TestFixture) {
                    ((TestFixture) fixture).setUp(restClient);
                }
            }
        }
        injectFields(null);
    }

    private static synchronized void startProduct() {
        if (product == null) {
            ProductHost.start();
            String baseUrl = ProductHost.baseUrl("confluence");
            restClient = new ConfluenceRestClient(baseUrl);
            rpcClient = new ConfluenceRpcClient(baseUrl);
            product = new ConfluenceTestedProduct(baseUrl);
        }
    }

    /** Injects the static @Inject fields when test is null, else the instance ones. */
    private void injectFields(Object test) throws IllegalAccessException {
        for (FrameworkField frameworkField : getTestClass().getAnnotatedFields(Inject.class)) {
            Field field = frameworkField.getField();
            if (Modifier.isStatic(field.getModifiers()) == (test == null)) {
                field.setAccessible(true);
                field.set(test, injectable(field));
            }
        }
    }

    private static Object injectable(Field field) {
        List<Object> candidates = Arrays.<Object>asList(product, restClient, rpcClient,
                product.getTester().getDriver(), product.getPageBinder());
        for (Object candidate : candidates) {
            if (field.getType().isInstance(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Nothing to inject into " + field);
    }
}
