/*
 * Runs the commit policy check when a pull request is merged. preUpdate stores the pull request in
 * a ThreadLocal, which onStart and getChangesetAsJson read, and then calls verify. Rejections and
 * errors become merge-button vetoes that share one summary, with one veto per message line. A
 * missing commit is tolerated only in dry runs.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.component;

import com.atlassian.bitbucket.commit.NoSuchCommitException;
import com.atlassian.bitbucket.hook.repository.PreRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.hook.repository.RepositoryMergeCheck;
import com.atlassian.bitbucket.pull.PullRequest;
import com.galbevel.bitbucket.plugin.commitpolicy.model.CommitPolicyVerificationResult;
import com.galbevel.bitbucket.plugin.commitpolicy.service.CommitJsonTransformer;
import com.galbevel.bitbucket.plugin.commitpolicy.service.CommitPolicyVerificationService;
import com.galbevel.bitbucket.plugin.commitpolicy.service.JiraApplicationLinkProvider;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Verifies pull-request merge events.
 *
 * @see AbstractCommitPolicyVerifyingComponent#verify
 */
@Component
@SuppressWarnings("unused")
public class CommitPolicyVerificationMergeCheck extends AbstractCommitPolicyVerifyingComponent implements RepositoryMergeCheck {

    private static Logger log = Logger.getLogger(CommitPolicyVerificationMergeCheck.class);

    /**
     * Pull request of the merge check running on this thread; it is set by preUpdate before verify
     * calls the hooks.
     */
    private final ThreadLocal<PullRequest> pullRequest = new ThreadLocal<>();

    @Inject
    public CommitPolicyVerificationMergeCheck(CommitJsonTransformer commitJsonTransformer,
                                              CommitPolicyVerificationService commitPolicyVerificationService,
                                              JiraApplicationLinkProvider jiraApplicationLinkProvider) {
        super(commitJsonTransformer, commitPolicyVerificationService, jiraApplicationLinkProvider);
    }

    @Nonnull
    @Override
    public RepositoryHookResult preUpdate(@Nonnull PreRepositoryHookContext context, @Nonnull PullRequestMergeHookRequest request) {
        // Stored per thread, as concurrent merge checks share this instance, for onStart and
        // getChangesetAsJson to read during verify.
        pullRequest.set(request.getPullRequest());
        try {
            return verify(context, request);
        } catch (NoSuchCommitException ex) {
            if (request.isDryRun()) {
                log.warn(String.format("Commit not found to evaluate commit policy: %s", ex.getMessage()));
                return RepositoryHookResult.accepted(); // this is a test/dry run
            } else {
                // don't swallow this outside dry runs
                throw ex;
            }
        }
    }

    @Override
    protected void onStart() {
        PullRequest pullRequest = this.pullRequest.get();
        log.debug(String.format("Verifying pull request #%d (from %s/%s to %s/%s)",
                pullRequest.getId(),
                pullRequest.getFromRef().getRepository(),
                pullRequest.getFromRef().getId(),
                pullRequest.getToRef().getRepository(),
                pullRequest.getToRef().getId())
        );
    }

    @Override
    protected Logger getConcreteLogger() {
        return log;
    }

    @Override
    protected String getChangesetAsJson() {
        // The whole pull request is converted, not individual ref changes.
        return commitJsonTransformer.toJson(pullRequest.get());
    }

    @Override
    protected RepositoryHookResult onRejectedOrError(CommitPolicyVerificationResult result) {
        // forMergeButton is true, so an ERROR adds a fixed veto and every message line is shown
        // under this same summary.
        return createRejectedResultForWeb("This pull request can't be merged because it violates the commit policy. Click for details.", result, true);
    }
}
