// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

/**
 * Asks for the clone links of a repository.
 */
public class RepositoryCloneLinksRequest {

    private final Repository repository;

    private RepositoryCloneLinksRequest(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }

    public static class Builder {

        private Repository repository;

        public Builder repository(Repository value) {
            repository = value;
            return this;
        }

        public RepositoryCloneLinksRequest build() {
            return new RepositoryCloneLinksRequest(repository);
        }
    }
}
