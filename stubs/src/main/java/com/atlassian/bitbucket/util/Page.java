// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.util;

/**
 * One page of values.
 */
public interface Page<T> {

    Iterable<T> getValues();

    boolean getIsLastPage();

    PageRequest getNextPageRequest();
}
