// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for the commits reachable from the includes and not from the excludes.
 */
public class CommitsBetweenRequest {

    private final Repository repository;
    private final List<String> includes;
    private final List<String> excludes;

    private CommitsBetweenRequest(Repository repository, List<String> includes, List<String> excludes) {
        this.repository = repository;
        this.includes = includes;
        this.excludes = excludes;
    }

    public Repository getRepository() {
        return repository;
    }

    public List<String> getIncludes() {
        return includes;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public static class Builder {

        private final Repository repository;
        private final List<String> includes = new ArrayList<>();
        private final List<String> excludes = new ArrayList<>();

        public Builder(Repository repository) {
            this.repository = repository;
        }

        public Builder include(String... ids) {
            includes.addAll(Arrays.asList(ids));
            return this;
        }

        public Builder exclude(String... ids) {
            excludes.addAll(Arrays.asList(ids));
            return this;
        }

        public CommitsBetweenRequest build() {
            // The request shares the builder's lists, so later include or exclude calls change it,
            // and duplicate ids stay; Bitbucket's getters return sets.
            return new CommitsBetweenRequest(repository, includes, excludes);
        }
    }
}
