// Stand-in for the values of Bitbucket's API that the stand-in host makes: repositories, refs, commits,
// changes, pages and pull requests.
package com.galbevel.standin.bitbucket;

import com.atlassian.bitbucket.commit.Changeset;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.MinimalCommit;
import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.content.ChangeType;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.MinimalRef;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.atlassian.bitbucket.repository.Tag;
import com.atlassian.bitbucket.user.Person;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.io.File;
import java.util.Collection;

/**
 * The host's values, each named after what it stands for.
 */
public final class GitModel {

    private GitModel() {
    }

    /**
     * A repository: a git directory on this machine.
     */
    public record GitRepository(int getId, File getDirectory) implements Repository {
        @Override
        public String toString() {
            return getDirectory.getName();
        }
    }

    /**
     * A ref such as refs/heads/main, as a branch or a tag.
     */
    public record GitRef(String getId, String getDisplayId, StandardRefType getType) implements Branch, Tag {
    }

    public record GitRefChange(MinimalRef getRef, String getFromHash, String getToHash, RefChangeType getType) implements RefChange {
    }

    public record GitPerson(String getName, String getEmailAddress) implements Person {
    }

    public record GitCommit(String getId, Collection<MinimalCommit> getParents, Person getAuthor, String getMessage) implements Commit {
        @Override
        public String getDisplayId() {
            return getId.substring(0, Math.min(11, getId.length()));
        }
    }

    public record GitChange(String getPath, ChangeType getType) implements Change {
    }

    public record GitChangeset(Commit getToCommit, Page<Change> getChanges) implements Changeset {
    }

    public record GitPage<T>(Iterable<T> getValues, boolean getIsLastPage, PageRequest getNextPageRequest) implements Page<T> {
    }

    public record GitPullRequestRef(String getId, Repository getRepository) implements PullRequestRef {
    }

    public record GitPullRequest(long getId, PullRequestRef getFromRef, PullRequestRef getToRef) implements PullRequest {
    }
}
