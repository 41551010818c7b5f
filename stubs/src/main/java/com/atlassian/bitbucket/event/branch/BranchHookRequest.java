// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.event.branch;

import com.atlassian.bitbucket.hook.repository.AbstractRepositoryHookRequest;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collections;

/**
 * A branch created or deleted in the web UI.
 */
public class BranchHookRequest extends AbstractRepositoryHookRequest {

    private final Branch branch;

    public BranchHookRequest(Repository repository, Branch branch, RefChange refChange) {
        super(repository, Collections.singletonList(refChange), null);
        this.branch = branch;
    }

    public Branch getBranch() {
        return branch;
    }
}
