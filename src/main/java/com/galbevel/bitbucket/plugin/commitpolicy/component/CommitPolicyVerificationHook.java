/*
 * Applies the commit policy check to push, branch and tag hook requests; any other request type is
 * accepted without checking. preUpdate stores the request in a ThreadLocal, and onStart,
 * getChangesetAsJson and onRejectedOrError read it during verify. Branch and tag requests are
 * converted from their single ref, while pushes convert every ref change. Push rejections are
 * formatted for the git console, and branch and tag rejections become web vetoes.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.component;

import com.atlassian.bitbucket.event.branch.BranchHookRequest;
import com.atlassian.bitbucket.event.tag.TagHookRequest;
import com.atlassian.bitbucket.hook.repository.AbstractRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.PreRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PreRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.hook.repository.RepositoryPushHookRequest;
import com.atlassian.bitbucket.repository.RefChange;
import com.galbevel.bitbucket.plugin.commitpolicy.model.CommitPolicyVerificationResult;
import com.galbevel.bitbucket.plugin.commitpolicy.service.CommitJsonTransformer;
import com.galbevel.bitbucket.plugin.commitpolicy.service.CommitPolicyVerificationService;
import com.galbevel.bitbucket.plugin.commitpolicy.service.JiraApplicationLinkProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Verifies repository-hook requests of push, branch and tag activities.
 *
 * @see AbstractCommitPolicyVerifyingComponent#verify
 */
@Component
@SuppressWarnings("unused")
public class CommitPolicyVerificationHook extends AbstractCommitPolicyVerifyingComponent implements PreRepositoryHook<RepositoryHookRequest> {

    private static Logger log = Logger.getLogger(CommitPolicyVerificationHook.class);

    /**
     * Matched with isInstance, so subclasses of these request types are supported as well.
     */
    private static Set<Class<? extends AbstractRepositoryHookRequest>> SUPPORTED_HOOK_REQUEST_TYPES = new HashSet<>(Arrays.asList(
            BranchHookRequest.class,
            TagHookRequest.class,
            RepositoryPushHookRequest.class
    ));

    /**
     * Holds the request of the call running on this thread; each preUpdate overwrites it before
     * verify reads it.
     */
    private final ThreadLocal<RepositoryHookRequest> request = new ThreadLocal<>();

    @Inject
    public CommitPolicyVerificationHook(CommitJsonTransformer commitJsonTransformer,
                                        CommitPolicyVerificationService commitPolicyVerificationService,
                                        JiraApplicationLinkProvider jiraApplicationLinkProvider) {
        super(commitJsonTransformer, commitPolicyVerificationService, jiraApplicationLinkProvider);
    }

    @Nonnull
    public RepositoryHookResult preUpdate(@Nonnull PreRepositoryHookContext context, @Nonnull RepositoryHookRequest request) {
        // The request is kept per thread because onStart, getChangesetAsJson and onRejectedOrError
        // read it during verify, and overlapping calls share this instance.
        this.request.set(request);
        // Unsupported requests are accepted unchecked, although the request has already been
        // stored.
        if (isRepositoryHookRequestSupported(request)) {
            return verify(context, request);
        } else {
            return RepositoryHookResult.accepted();
        }
    }

    /**
     * Returns true as soon as the request is an instance of any supported type.
     */
    private static boolean isRepositoryHookRequestSupported(RepositoryHookRequest request) {
        for (Class<? extends AbstractRepositoryHookRequest> supportedHookRequestType : SUPPORTED_HOOK_REQUEST_TYPES) {
            if (supportedHookRequestType.isInstance(request)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        RepositoryHookRequest request = this.request.get();
        log.debug(String.format("Verifying %d ref changes in repository %s",
                request.getRefChanges().size(),
                request.getRepository())
        );
    }

    @Override
    protected Logger getConcreteLogger() {
        return log;
    }

    @Override
    protected String getChangesetAsJson() {
        RepositoryHookRequest request = this.request.get();
        // Through preUpdate only the three supported types reach this point, so the final throw is
        // only hit if this is called with another request type.
        if (request instanceof BranchHookRequest) {
            BranchHookRequest branchHookRequest = (BranchHookRequest) request;
            // Only the first ref change is read, for its change type; the collection must be
            // non-empty, or next() throws NoSuchElementException.
            RefChange refChange = branchHookRequest.getRefChanges().iterator().next();
            return commitJsonTransformer.toJson(request.getRepository(), branchHookRequest.getBranch(), refChange.getType());
        } else if (request instanceof TagHookRequest) {
            TagHookRequest tagHookRequest = (TagHookRequest) request;
            RefChange refChange = tagHookRequest.getRefChanges().iterator().next();
            return commitJsonTransformer.toJson(request.getRepository(), tagHookRequest.getTag(), refChange.getType());
        } else if (request instanceof RepositoryPushHookRequest) {
            // A push may carry several ref changes, and all of them are passed on for conversion.
            return commitJsonTransformer.toJson(request.getRepository(), request.getRefChanges());
        } else {
            throw new IllegalStateException(String.format("Unknown hook request type <%s>", request.getClass().getCanonicalName()));
        }
    }

    @Override
    protected RepositoryHookResult onRejectedOrError(CommitPolicyVerificationResult result) {
        // Pushes come from a git client, so the rejection is written as console text. Other
        // requests get web vetoes with a fixed summary, and each message line is split by
        // createVetoArguments because forMergeButton is false.
        return request.get() instanceof RepositoryPushHookRequest
                ? createRejectedResultForConsole(result)
                : createRejectedResultForWeb("This operation violates the commit policy.", result, false);
    }
}
