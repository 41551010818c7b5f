// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

/**
 * A tag.
 */
public interface Tag extends MinimalRef {
}
