// Stand-in for Bitbucket's repository, commit and pull request services and its git command builder factory,
// doing the real work over git repositories with the git command.
package com.galbevel.standin.bitbucket;

import com.atlassian.bitbucket.commit.Changeset;
import com.atlassian.bitbucket.commit.ChangesetsRequest;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.commit.CommitsBetweenRequest;
import com.atlassian.bitbucket.commit.MinimalCommit;
import com.atlassian.bitbucket.commit.NoSuchCommitException;
import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.content.ChangeType;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryCloneLinksRequest;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.CommandFailedException;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.util.NamedLink;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.galbevel.standin.bitbucket.GitModel.GitChange;
import com.galbevel.standin.bitbucket.GitModel.GitChangeset;
import com.galbevel.standin.bitbucket.GitModel.GitCommit;
import com.galbevel.standin.bitbucket.GitModel.GitPage;
import com.galbevel.standin.bitbucket.GitModel.GitPerson;
import com.galbevel.standin.bitbucket.GitModel.GitPullRequest;
import com.galbevel.standin.bitbucket.GitModel.GitPullRequestRef;
import com.galbevel.standin.bitbucket.GitModel.GitRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's services over the repositories it opened; pull requests are those it opened.
 */
public class GitServices implements RepositoryService, CommitService, PullRequestService, GitCommandBuilderFactory {

    private static final String COMMIT_FORMAT = "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%B%x1e";

    private final Map<Long, PullRequest> pullRequests = new HashMap<>();
    private int lastRepositoryId;

    public GitRepository repository(File directory) {
        return new GitRepository(++lastRepositoryId, directory.getAbsoluteFile().toPath().normalize().toFile());
    }

    public PullRequest openPullRequest(Repository fromRepository, String fromBranch, Repository toRepository, String toBranch) {
        // Pull request IDs here count from 1 across every repository, in the order opened, unlike
        // Bitbucket, which numbers pull requests within each target repository.
        PullRequest pullRequest = new GitPullRequest(pullRequests.size() + 1,
                new GitPullRequestRef("refs/heads/" + fromBranch, fromRepository),
                new GitPullRequestRef("refs/heads/" + toBranch, toRepository));
        pullRequests.put(pullRequest.getId(), pullRequest);
        return pullRequest;
    }

    @Override
    public GitCommandBuilder builder(Repository repository) {
        return new GitCommandBuilder(((GitRepository) repository).getDirectory());
    }

    @Override
    public Set<NamedLink> getCloneLinks(RepositoryCloneLinksRequest request) {
        String href = ((GitRepository) request.getRepository()).getDirectory().toURI().toString();
        // This stub gives only one clone link, the directory's file URI, unlike Bitbucket, which
        // gives a link for each of its HTTP and SSH protocols.
        return Collections.singleton(() -> href);
    }

    @Override
    public Page<Commit> getCommitsBetween(CommitsBetweenRequest request, PageRequest pageRequest) {
        GitCommandBuilder log = builder(request.getRepository()).command("log").argument(COMMIT_FORMAT)
                .argument("--skip=" + pageRequest.getStart())
                .limit(pageRequest.getLimit() + 1);
        request.getIncludes().forEach(log::argument);
        log.argument("--not");
        request.getExcludes().forEach(log::argument);
        List<Commit> commits = parseCommits(log.argument("--").call());
        return page(commits, pageRequest);
    }

    @Override
    public Page<Changeset> getChangesets(ChangesetsRequest request, PageRequest pageRequest) {
        List<String> ids = request.getCommitIds();
        List<Changeset> changesets = new ArrayList<>();
        for (String id : ids.subList(Math.min(pageRequest.getStart(), ids.size()), Math.min(pageRequest.getStart() + pageRequest.getLimit() + 1, ids.size()))) {
            Commit commit = getCommit(new CommitRequest.Builder(request.getRepository(), id).build());
            List<Change> changes = new ArrayList<>();
            String diff = builder(request.getRepository()).command("diff-tree").argument("-r").argument("--root").argument("-m")
                    .argument("--first-parent").argument("--no-commit-id").argument("--name-status").argument("-M").argument("-C")
                    .argument(commit.getId()).call();
            for (String line : diff.split("\n")) {
                if (!line.isBlank()) {
                    String[] fields = line.split("\t");
                    changes.add(new GitChange(fields[fields.length - 1], changeType(fields[0].charAt(0))));
                }
            }
            changesets.add(new GitChangeset(commit, new GitPage<>(changes, true, null)));
        }
        return page(changesets, pageRequest);
    }

    @Override
    public Commit getCommit(CommitRequest request) {
        try {
            return parseCommits(builder(request.getRepository()).command("log").argument(COMMIT_FORMAT).limit(1)
                    .argument(request.getCommitId() + "^{commit}").argument("--").call()).get(0);
        } catch (CommandFailedException ex) {
            throw new NoSuchCommitException(String.format("No commit %s in %s", request.getCommitId(), request.getRepository()));
        }
    }

    /**
     * The commits on the pull request's from branch and not on its to branch, newest first.
     */
    @Override
    public Page<Commit> getCommits(int repositoryId, long pullRequestId, PageRequest pageRequest) {
        // The repository ID is ignored, and an unknown pull request ID ends in a
        // NullPointerException on the next line, unlike Bitbucket, which looks the pull request up
        // in that repository and throws NoSuchPullRequestException.
        PullRequest pullRequest = pullRequests.get(pullRequestId);
        // The to branch is resolved to its head at each call, because these refs keep no latest
        // commit as Bitbucket's pull request refs do.
        String toHash = builder(pullRequest.getToRef().getRepository()).command("rev-parse").argument("--verify")
                .argument(pullRequest.getToRef().getId()).call().trim();
        return getCommitsBetween(new CommitsBetweenRequest.Builder(pullRequest.getFromRef().getRepository())
                .include(pullRequest.getFromRef().getId()).exclude(toHash).build(), pageRequest);
    }

    private static ChangeType changeType(char status) {
        switch (status) {
            case 'A':
                return ChangeType.ADD;
            case 'C':
                return ChangeType.COPY;
            case 'D':
                return ChangeType.DELETE;
            case 'M':
            case 'T':
                return ChangeType.MODIFY;
            case 'R':
                return ChangeType.MOVE;
            default:
                return ChangeType.UNKNOWN;
        }
    }

    private static List<Commit> parseCommits(String log) {
        List<Commit> commits = new ArrayList<>();
        for (String record : log.split("\u001e")) {
            String[] fields = record.stripLeading().split("\u001f", 5);
            if (fields.length == 5) {
                List<MinimalCommit> parents = new ArrayList<>();
                for (String parent : fields[1].split(" ")) {
                    if (!parent.isEmpty()) {
                        parents.add(() -> parent);
                    }
                }
                commits.add(new GitCommit(fields[0], parents, new GitPerson(fields[2], fields[3]), fields[4].stripTrailing()));
            }
        }
        return commits;
    }

    /**
     * The values asked for are one more than the limit, to tell whether another page follows.
     */
    private static <T> Page<T> page(List<T> values, PageRequest pageRequest) {
        boolean lastPage = values.size() <= pageRequest.getLimit();
        List<T> pageValues = lastPage ? values : values.subList(0, pageRequest.getLimit());
        return new GitPage<>(pageValues, lastPage, new PageRequestImpl(pageRequest.getStart() + pageValues.size(), pageRequest.getLimit()));
    }
}
