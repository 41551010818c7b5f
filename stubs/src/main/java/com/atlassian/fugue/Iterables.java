// Stand-in for the fugue type com.atlassian.fugue.Iterables, written from the commit policy plugin's calls.
package com.atlassian.fugue;

import com.google.common.base.Predicate;

/**
 * Lookups in an Iterable that answer with an Option.
 */
public final class Iterables {

    private Iterables() {
    }

    public static <A> Option<A> findFirst(Iterable<A> iterable, Predicate<? super A> predicate) {
        for (A element : iterable) {
            if (predicate.apply(element)) {
                return Option.option(element);
            }
        }
        return Option.option(null);
    }

    public static <A> Option<A> first(Iterable<A> iterable) {
        return findFirst(iterable, element -> true);
    }
}
