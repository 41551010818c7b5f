// Stand-in for the fugue type com.atlassian.fugue.Option, written from the commit policy plugin's calls.
package com.atlassian.fugue;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Option<A> {

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    /**
     * @return some(value), or none when value is null
     */
    public static <A> Option<A> option(A value) {
        return new Option<>(value);
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    public boolean isEmpty() {
        return value == null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none.get()");
        }
        return value;
    }

    public A getOrNull() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "none()" : String.format("some(%s)", value);
    }
}
