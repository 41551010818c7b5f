/*
 * Declares one check for whether a given commit already exists in a given repository.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.support;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.repository.Repository;

public interface BranchInformationProvider {

    boolean isCommitAlreadyExistingOnAtLeastOneBranch(Repository repository, Commit commit);

}
