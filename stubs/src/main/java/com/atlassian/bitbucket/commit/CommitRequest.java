// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;

/**
 * Asks for one commit of a repository.
 */
public class CommitRequest {

    private final Repository repository;
    private final String commitId;

    private CommitRequest(Repository repository, String commitId) {
        this.repository = repository;
        this.commitId = commitId;
    }

    public Repository getRepository() {
        return repository;
    }

    public String getCommitId() {
        return commitId;
    }

    public static class Builder {

        private final Repository repository;
        private final String commitId;

        public Builder(Repository repository, String commitId) {
            this.repository = repository;
            this.commitId = commitId;
        }

        public CommitRequest build() {
            return new CommitRequest(repository, commitId);
        }
    }
}
