// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.pull.PullRequest;

import java.util.Collections;

/**
 * The merge of a pull request, into the repository of its target ref.
 */
public class PullRequestMergeHookRequest extends AbstractRepositoryHookRequest {

    private final PullRequest pullRequest;
    private final boolean dryRun;

    /**
     * @param dryRun true when only the state of the merge button is asked for, false for the merge itself
     */
    public PullRequestMergeHookRequest(PullRequest pullRequest, boolean dryRun) {
        super(pullRequest.getToRef().getRepository(), Collections.emptyList(), null);
        this.pullRequest = pullRequest;
        this.dryRun = dryRun;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public boolean isDryRun() {
        return dryRun;
    }
}
