// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;
import java.util.Optional;

/**
 * Base of the hook requests the host makes.
 */
public abstract class AbstractRepositoryHookRequest implements RepositoryHookRequest {

    private final Repository repository;
    private final Collection<RefChange> refChanges;
    private final ScmHookDetails scmHookDetails;

    protected AbstractRepositoryHookRequest(Repository repository, Collection<RefChange> refChanges, ScmHookDetails scmHookDetails) {
        this.repository = repository;
        this.refChanges = refChanges;
        this.scmHookDetails = scmHookDetails;
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public Collection<RefChange> getRefChanges() {
        return refChanges;
    }

    @Override
    public Optional<ScmHookDetails> getScmHookDetails() {
        return Optional.ofNullable(scmHookDetails);
    }
}
