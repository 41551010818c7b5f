// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.commit;

/**
 * A commit known by its id only.
 */
public interface MinimalCommit {

    String getId();
}
