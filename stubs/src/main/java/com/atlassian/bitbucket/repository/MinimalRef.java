// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

/**
 * A ref: its id (refs/heads/main), display id (main) and type.
 */
public interface MinimalRef {

    String getId();

    String getDisplayId();

    StandardRefType getType();
}
