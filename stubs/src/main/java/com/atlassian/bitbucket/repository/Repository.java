// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

/**
 * A repository of the host.
 */
public interface Repository {

    int getId();
}
