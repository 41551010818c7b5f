// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the changesets of some commits of a repository.
 */
public class ChangesetsRequest {

    private final Repository repository;
    private final List<String> commitIds;

    private ChangesetsRequest(Repository repository, List<String> commitIds) {
        this.repository = repository;
        this.commitIds = commitIds;
    }

    public Repository getRepository() {
        return repository;
    }

    public List<String> getCommitIds() {
        return commitIds;
    }

    public static class Builder {

        private final Repository repository;
        private final List<String> commitIds = new ArrayList<>();

        public Builder(Repository repository) {
            this.repository = repository;
        }

        public Builder commitIds(Iterable<String> ids) {
            ids.forEach(commitIds::add);
            return this;
        }

        public ChangesetsRequest build() {
            return new ChangesetsRequest(repository, commitIds);
        }
    }
}
