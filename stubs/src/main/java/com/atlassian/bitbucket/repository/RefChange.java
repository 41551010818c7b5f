// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

/**
 * A ref moving from one hash to another; a hash of zeros stands for no commit.
 */
public interface RefChange {

    MinimalRef getRef();

    String getFromHash();

    String getToHash();

    RefChangeType getType();
}
