/*
 * Unit tests for MethodConfiguration's two constructors: one takes a method name and an array of
 * parameter types, the other a name and a Supplier of a type list. A null or blank name must throw
 * IllegalArgumentException with either form. A valid name is kept as given. Parameter types come
 * back as an array in the supplied order, and a null or empty supplied list both give an empty
 * array.
 */
package com.atlassian.nps.plugin.tracker;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.user.UserKey;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MethodConfigurationTest {

    /**
     * Shared supplier that yields null; it lets the name-check tests reach the supplier
     * constructor and shows that a null list becomes an empty array.
     */
    private static final Supplier<List<Class<?>>> NULL_RETURN_SUPPLIER = new Supplier<List<Class<?>>>() {
        @Override
        public List<Class<?>> get() {
            return null;
        }
    };

    @Test(expected = IllegalArgumentException.class)
    public void testVarArgsConstructorNullMethodName() {
        new MethodConfiguration(null, new Class[]{});
    }

    @Test(expected = IllegalArgumentException.class)
    public void testVarArgsConstructorBlankMethodName() {
        // A single space counts as blank, so the check has to reject whitespace-only names as well
        // as null and empty ones.
        new MethodConfiguration(" ", new Class[]{});
    }

    @Test(expected = IllegalArgumentException.class)
    public void testFunctionConstructorNullMethodName() {
        new MethodConfiguration(null, NULL_RETURN_SUPPLIER);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testFunctionConstructorBlankMethodName() {
        new MethodConfiguration(" ", NULL_RETURN_SUPPLIER);
    }

    @Test
    public void testVarArgsConstructorAsExpectedNoTypes() {
        MethodConfiguration methodConfiguration = new MethodConfiguration("name", new Class[]{});
        assertEquals("name", methodConfiguration.getName());
        assertArrayEquals(new Class[]{}, methodConfiguration.getParameterTypes());
    }

    @Test
    public void testVarArgsConstructorAsExpectedWithType() {
        MethodConfiguration methodConfiguration = new MethodConfiguration("name", new Class[]{UserKey.class});
        assertEquals("name", methodConfiguration.getName());
        assertArrayEquals(new Class[]{UserKey.class}, methodConfiguration.getParameterTypes());
    }

    @Test
    public void testVarArgsConstructorAsExpectedWithTypes() {
        MethodConfiguration methodConfiguration = new MethodConfiguration("name", new Class[]{UserKey.class, User.class});
        assertEquals("name", methodConfiguration.getName());
        assertArrayEquals(new Class[]{UserKey.class, User.class}, methodConfiguration.getParameterTypes());
    }

    @Test
    public void testFunctionConstructorWithNullTypes() {
        MethodConfiguration methodConfiguration = new MethodConfiguration("name", NULL_RETURN_SUPPLIER);
        assertEquals("name", methodConfiguration.getName());
        // A null list from the supplier is turned into an empty array rather than a null result.
        assertArrayEquals(new Class[]{}, methodConfiguration.getParameterTypes());
    }

    @Test
    public void testFunctionConstructorWithEmptyListTypes() {
        MethodConfiguration methodConfiguration = new MethodConfiguration("name", new Supplier<List<Class<?>>>() {
            @Override
            public List<Class<?>> get() {
                return Collections.<Class<?>>emptyList();
            }
        });
        assertEquals("name", methodConfiguration.getName());
        assertArrayEquals(new Class[]{}, methodConfiguration.getParameterTypes());
    }

    @Test
    public void testFunctionConstructorWithTypes() {
        MethodConfiguration methodConfiguration = new MethodConfiguration("name", new Supplier<List<Class<?>>>() {
            @Override
            public List<Class<?>> get() {
                return Lists.<Class<?>>newArrayList(UserKey.class, User.class, MethodConfiguration.class);
            }
        });
        assertEquals("name", methodConfiguration.getName());
        // The list order is kept in the array, so the three types come back in the same positions
        // they were supplied in.
        assertArrayEquals(new Class[]{UserKey.class, User.class, MethodConfiguration.class}, methodConfiguration.getParameterTypes());
    }
}
