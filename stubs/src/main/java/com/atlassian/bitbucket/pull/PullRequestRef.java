// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Repository;

/**
 * One end of a pull request: a ref id such as refs/heads/main, in a repository.
 */
public interface PullRequestRef {

    String getId();

    Repository getRepository();
}
