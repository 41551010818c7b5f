// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

/**
 * A hook asked before a pull request is merged.
 */
public interface RepositoryMergeCheck extends PreRepositoryHook<PullRequestMergeHookRequest> {
}
