// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

/**
 * A branch.
 */
public interface Branch extends MinimalRef {
}
