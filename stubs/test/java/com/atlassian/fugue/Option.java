// Stand-in for fugue's Option: a value that may be absent.
package com.atlassian.fugue;

import com.google.common.base.Supplier;

/**
 * Only isDefined and getOrElse here; fugue's Option also has get, map, flatMap and more.
 */
public final class Option<A> {
    private static final Option<Object> NONE = new Option<Object>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> none(Class<A> type) {
        return none();
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<A>(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A getOrElse(A other) {
        return isDefined() ? value : other;
    }

    public A getOrElse(Supplier<? extends A> supplier) {
        return isDefined() ? value : supplier.get();
    }
}
