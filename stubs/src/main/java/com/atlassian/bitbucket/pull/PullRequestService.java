// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

/**
 * Reads pull requests.
 */
public interface PullRequestService {

    /**
     * @return the commits the pull request would merge, newest first
     */
    Page<Commit> getCommits(int repositoryId, long pullRequestId, PageRequest pageRequest);
}
