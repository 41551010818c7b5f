// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

/**
 * Reads commits and their changes from a repository.
 */
public interface CommitService {

    /**
     * @return the commits reachable from the includes and not from the excludes, newest first
     */
    Page<Commit> getCommitsBetween(CommitsBetweenRequest request, PageRequest pageRequest);

    Page<Changeset> getChangesets(ChangesetsRequest request, PageRequest pageRequest);

    /**
     * @throws NoSuchCommitException when the repository has no such commit
     */
    Commit getCommit(CommitRequest request);
}
