// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;
import java.util.Optional;

/**
 * What a repository hook is asked to allow.
 */
public interface RepositoryHookRequest {

    Repository getRepository();

    Collection<RefChange> getRefChanges();

    /**
     * @return the SCM client details, present only for pushes
     */
    Optional<ScmHookDetails> getScmHookDetails();
}
