/*
 * Collects the commits introduced by a ref change or a pull request and pairs each commit with its
 * file changes. Pushes get their commits from CommitService's between-request, and pull requests
 * get theirs from PullRequestService. Both lists are paged through walkPages, which caps them at
 * 1000, then reversed to oldest first. Those ids then go into one changesets request whose results
 * fill an insertion-ordered map. For added branches, a git rev-list run finds the commits on no
 * existing branch, and the parent of the commit it reports bounds the history walk. Existence
 * checks go to BranchInformationProvider and are timed.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.support.impl;

import com.atlassian.bitbucket.commit.Changeset;
import com.atlassian.bitbucket.commit.ChangesetsRequest;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.commit.CommitsBetweenRequest;
import com.atlassian.bitbucket.commit.MinimalCommit;
import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestService;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.CommandFailedException;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.scm.git.command.log.GitLogBuilder;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;
import com.galbevel.bitbucket.plugin.commitpolicy.service.bitbucket.LastLineOutputHandler;
import com.galbevel.bitbucket.plugin.commitpolicy.service.support.BranchInformationProvider;
import com.galbevel.bitbucket.plugin.commitpolicy.service.support.CommitInformationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class CommitInformationProviderImpl implements CommitInformationProvider {

    private static Logger log = Logger.getLogger(CommitInformationProviderImpl.class);

    /**
     * Cap on the items walkPages gathers across all pages. Anything past it is dropped, so a
     * listing of 1500 commits yields only the first 1000 the service returns.
     */
    private static final int PAGED_RESULTS_LIMIT = 1000;
    /**
     * Limit sent with the first page request only; each later request comes from the previous
     * page's getNextPageRequest.
     */
    private static final int PAGE_REQUEST_MAX_LIMIT = 1048575;

    /**
     * Sentinel that getLatestNotYetPushedCommit returns for a repository with no commits.
     * getCommitsByRefChange compares against it and then adds no exclude, so the walk covers
     * everything reachable from the new tip.
     */
    private static final String EMPTY_REPO_HASH = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";

    private BranchInformationProvider branchInformationProvider;

    @ComponentImport
    private CommitService commitService;

    @ComponentImport
    private GitCommandBuilderFactory gitCommandBuilderFactory;

    @ComponentImport
    private PullRequestService pullRequestService;

    @Inject
    public CommitInformationProviderImpl(BranchInformationProvider branchInformationProvider,
                                         CommitService commitService,
                                         GitCommandBuilderFactory gitCommandBuilderFactory,
                                         PullRequestService pullRequestService) {
        this.branchInformationProvider = branchInformationProvider;
        this.commitService = commitService;
        this.gitCommandBuilderFactory = gitCommandBuilderFactory;
        this.pullRequestService = pullRequestService;
    }

    @Override
    public Map<Commit, List<Change>> getOrderedCommitChangeMap(Repository repository, RefChange refChange) {
        final List<Commit> commits = getCommitsByRefChange(repository, refChange);
        return buildCommitChangeMap(commits, repository);
    }

    @Override
    public Map<Commit, List<Change>> getOrderedCommitChangeMap(PullRequest pullRequest) {
        final List<Commit> commits = getCommitsByPullRequest(pullRequest);
        // Changes are resolved in the pull request's target repository, the same one whose id is
        // used to list its commits.
        return buildCommitChangeMap(commits, pullRequest.getToRef().getRepository());
    }

    @Override
    public boolean isCommitExisting(Repository repository, Commit commit) {
        long start = System.currentTimeMillis();

        // Only this delegate call is timed. The debug message below is formatted only when debug
        // logging is on.
        final boolean isExisting = branchInformationProvider.isCommitAlreadyExistingOnAtLeastOneBranch(repository, commit);

        if (log.isDebugEnabled()) {
            log.debug(String.format("isExisting for [%s] computed in %d ms (isExisting: %s)", commit.getId(),
                    (System.currentTimeMillis() - start), isExisting));
        }

        return isExisting;
    }

    private List<Commit> getCommitsByRefChange(final Repository repository, final RefChange refChange) {
        List<Commit> commits = new ArrayList<>();

        // A deleted ref introduces no commits, so DELETE returns the empty list created above.
        if (refChange.getType() != RefChangeType.DELETE) {
            log.debug(String.format("Getting commits for ref \"%s\" (ref change type: %s) between %s and %s",
                    refChange.getRef().getId(),
                    refChange.getType(),
                    refChange.getFromHash(),
                    refChange.getToHash()));

            // The new tip is always the upper bound; the branches below choose what to exclude, if
            // anything.
            CommitsBetweenRequest.Builder requestBuilder =
                    new CommitsBetweenRequest.Builder(repository).include(refChange.getToHash());

            if (refChange.getType() == RefChangeType.ADD) {
                // Logs to fetch commits for newly added branches might grow unbounded. To overcome
                // this we use "git rev-list <rev> --not --branches=*".
                // This command lists all commits that were pushed only in this new branch, we then need
                // to limit it to one commit and get the parent of that commit that will be excluded from
                // commits to check

                Option<String> maybeLatestCommitHash = getLatestNotYetPushedCommit(repository, refChange.getToHash());

                if (maybeLatestCommitHash.isEmpty()) {
                    // Means that every commit in this added ref was already pushed in other refs in the
                    // repo, nothing to do
                    return Collections.emptyList();
                }

                // git rev-list prints newest first, so the last line of its output is the oldest
                // commit reachable only from the new tip. Excluding that commit's parent bounds
                // the walk to the commits new to this branch.
                final String latestCommitHash = maybeLatestCommitHash.get();

                if (!latestCommitHash.equals(EMPTY_REPO_HASH)) { // special case for repositories
                                                                 // containing no commit
                    final Commit latestCommit = getCommitById(repository, latestCommitHash);

                    // A root commit has no parent, so nothing is excluded. Only the first parent
                    // is excluded, so for a merge commit the other parents are not excluded.
                    if (!latestCommit.getParents().isEmpty()) {
                        MinimalCommit parentCommit = latestCommit.getParents().iterator().next();
                        requestBuilder = requestBuilder.exclude(parentCommit.getId());
                    }
                }
            } else {
                // For an update, the old tip bounds the range. For example, a push moving the ref
                // from A to C through B lists C and B.
                requestBuilder = requestBuilder.exclude(refChange.getFromHash());
            }

            final CommitsBetweenRequest commitsBetweenRequest = requestBuilder.build();

            // Because the service lists newest first, the cap keeps the 1000 most recent commits;
            // older commits in a larger push are never collected.
            commits = walkPages(new Pager<Commit>() {
                @Override
                public Page<Commit> getPage(PageRequest pageRequest) {
                    return commitService.getCommitsBetween(commitsBetweenRequest, pageRequest);
                }
            });

            // BB returns commits from most recent to oldest, we need them in oldest to most recent order
            Collections.reverse(commits);
        } else {
            log.debug(String.format("Refchange is of DELETE type between %s and %s, do not collect any commits",
                    refChange.getFromHash(), refChange.getToHash()));
        }

        return commits;
    }

    private Option<String> getLatestNotYetPushedCommit(Repository repository, String fromHash) {
        // Checked first, so an empty repository short-circuits to the sentinel without running
        // rev-list.
        if (isEmptyRepository(repository)) {
            log.debug("Repo seems to be empty (no commits yet), setting last commit hash to hardcoded 'empty' value");
            return Option.some(EMPTY_REPO_HASH);
        }

        // The parameter carries the pushed toHash. The command lists the commits reachable from it
        // that no existing branch head reaches.
        return gitCommandBuilderFactory.builder(repository)
                                       .command("rev-list")
                                       .argument(fromHash)
                                       .argument("--not")
                                       .argument("--branches=*")
                                       .build(new LastLineOutputHandler())
                                       .call();
    }

    private boolean isEmptyRepository(Repository repository) {
        // Runs git log limited to one entry. Only CommandFailedException counts as emptiness; any
        // other exception propagates to the caller.
        try {
            gitCommandBuilderFactory.builder(repository)
                                    .log()
                                    .limit(1)
                                    .build(new LastLineOutputHandler())
                                    .call();
        } catch (CommandFailedException ex) {
            // git log throws a CommandFailedException when there is nothing to display (i.e. no commits in the repo)
            return true;
        }
        return false;
    }

    private List<Commit> getCommitsByPullRequest(final PullRequest pullRequest) {
        List<Commit> commits = walkPages(new Pager<Commit>() {
            @Override
            public Page<Commit> getPage(PageRequest pageRequest) {
                // Commits are fetched by the target repository's id together with the pull request
                // id.
                return pullRequestService.getCommits(pullRequest.getToRef().getRepository().getId(),
                        pullRequest.getId(),
                        pageRequest);
            }
        });

        // Reversed like the ref-change list, so both paths hand buildCommitChangeMap commits in
        // the same oldest-first order.
        Collections.reverse(commits);

        return commits;
    }

    /**
     * A null or empty commit list yields an empty map, because CollectionUtils.isNotEmpty also
     * rejects null.
     */
    private Map<Commit, List<Change>> buildCommitChangeMap(List<Commit> commits, final Repository repository) {
        Map<Commit, List<Change>> commitsToChanges = new LinkedHashMap<>();

        if (CollectionUtils.isNotEmpty(commits)) {
            // All ids go into a single ChangesetsRequest, so changesets come back in one paged
            // listing rather than one call per commit.
            List<String> commitIds = new LinkedList<>();
            for (Commit commit : commits) {
                commitIds.add(commit.getId());
            }

            final ChangesetsRequest changesetsRequest = new ChangesetsRequest.Builder(repository).commitIds(commitIds)
                                                                                                 .build();

            // This walk has the same 1000 cap as the commit walk, so the cap itself never drops a
            // changeset for a collected commit.
            List<Changeset> changesets = walkPages(new Pager<Changeset>() {
                @Override
                public Page<Changeset> getPage(PageRequest pageRequest) {
                    return commitService.getChangesets(changesetsRequest, pageRequest);
                }
            });

            // Keys come from each changeset's toCommit, not from the input list. The LinkedHashMap
            // therefore keeps the order in which the service returns changesets. A commit with no
            // changeset is absent, and a repeated toCommit overwrites the earlier entry.
            for (Changeset changeset : changesets) {
                // A null change page becomes an empty list. Otherwise only the values held in that
                // one page of changes are copied.
                List<Change> changes = changeset.getChanges() != null
                        ? Lists.newArrayList(changeset.getChanges().getValues())
                        : Collections.emptyList();

                commitsToChanges.put(changeset.getToCommit(), changes);
            }
        }

        return commitsToChanges;
    }

    private Commit getCommitById(final Repository repository, final String hash) {
        // Called only with the rev-list result, which names a commit in this repository.
        return commitService.getCommit(new CommitRequest.Builder(repository, hash).build());
    }

    private static <T> List<T> walkPages(Pager<T> pager) {
        List<T> items = new ArrayList<>();
        // Paging starts at offset 0.
        PageRequest request = new PageRequestImpl(0, PAGE_REQUEST_MAX_LIMIT);

        Page<T> page;
        do {
            page = pager.getPage(request);
            for (T nextItem : page.getValues()) {
                // Checked for each item, so the list stops at exactly 1000 even in the middle of a
                // page.
                if (items.size() >= PAGED_RESULTS_LIMIT) {
                    break;
                }
                items.add(nextItem);
            }

            // Breaking here also skips getNextPageRequest, so no further page is fetched once the
            // cap is hit.
            if (items.size() >= PAGED_RESULTS_LIMIT) {
                break;
            }
            // The loop ends when the service marks a page as last. An empty last page simply adds
            // nothing.
            request = page.getNextPageRequest();
        } while (!page.getIsLastPage());

        return items;
    }

    /**
     * Lets walkPages page through any service call. Each anonymous implementation above captures
     * the request object it pages over.
     */
    private interface Pager<T> {

        Page<T> getPage(PageRequest pageRequest);

    }
}
