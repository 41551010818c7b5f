/*
 * Declares lookups that map commits to their file changes, either for a ref change pushed to a
 * repository or for a pull request, plus a check for whether a single commit exists.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.support;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.List;
import java.util.Map;

/**
 * Generic service to retrieve commits and their changes
 */
public interface CommitInformationProvider {

    Map<Commit, List<Change>> getOrderedCommitChangeMap(Repository repository, RefChange refChange);

    Map<Commit, List<Change>> getOrderedCommitChangeMap(PullRequest pullRequest);

    boolean isCommitExisting(Repository repository, Commit commit);

}
