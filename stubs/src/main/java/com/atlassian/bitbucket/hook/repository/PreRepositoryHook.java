// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

/**
 * A hook asked before a change to a repository.
 */
public interface PreRepositoryHook<T extends RepositoryHookRequest> {

    RepositoryHookResult preUpdate(PreRepositoryHookContext context, T request);
}
