package com.atlassian.nps.plugin.tracker;

import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The name and parameter types of a method to look up. The types may be given lazily, for classes that only some
 * hosts have; no types means a method without parameters.
 */
public class MethodConfiguration {
    private final String name;
    private final Supplier<List<Class<?>>> parameterTypes;

    public MethodConfiguration(String name, Class<?>... parameterTypes) {
        // Giving no types makes an empty list, so getParameterTypes returns an empty array.
        this(name, () -> Arrays.asList(parameterTypes));
    }

    public MethodConfiguration(String name, Supplier<List<Class<?>>> parameterTypes) {
        // Null, empty and whitespace-only names are rejected.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("A method name is required");
        }
        this.name = name;
        this.parameterTypes = parameterTypes;
    }

    public String getName() {
        return name;
    }

    public Class<?>[] getParameterTypes() {
        // The supplier runs on every call, so the classes are resolved only when a lookup asks for
        // them. A null list means no parameters.
        final List<Class<?>> types = parameterTypes.get();
        return types == null ? new Class<?>[0] : types.toArray(new Class<?>[0]);
    }
}
