// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

/**
 * The ref changes of a push.
 */
public class RepositoryPushHookRequest extends AbstractRepositoryHookRequest {

    public RepositoryPushHookRequest(Repository repository, Collection<RefChange> refChanges, ScmHookDetails scmHookDetails) {
        super(repository, refChanges, scmHookDetails);
    }
}
