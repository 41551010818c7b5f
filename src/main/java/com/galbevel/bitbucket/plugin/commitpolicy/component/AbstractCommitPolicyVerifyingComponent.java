/*
 * Checks the commits of a Bitbucket hook or merge-check request against a commit policy held on a
 * linked Jira instance, and turns the outcome into a hook result. verify calls the subclass hooks
 * in a fixed order: onStart, then it builds a context from repository settings and application
 * links, then getChangesetAsJson, then the backing service, and finally onRejectedOrError for any
 * result that is not ACCEPTED. The hooks take no arguments, so subclasses store the current
 * request in per-thread state before calling verify. Static helpers format a result either as a
 * git console rejection or as web vetoes, splitting message text into summary and detail parts.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.component;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.bitbucket.hook.repository.PreRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.setting.Settings;
import com.galbevel.bitbucket.plugin.commitpolicy.model.CommitPolicyVerificationResult;
import com.galbevel.bitbucket.plugin.commitpolicy.service.CommitJsonTransformer;
import com.galbevel.bitbucket.plugin.commitpolicy.service.CommitPolicyVerificationService;
import com.galbevel.bitbucket.plugin.commitpolicy.service.JiraApplicationLinkProvider;
import com.galbevel.bitbucket.plugin.commitpolicy.service.VerificationSettingsHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Abstract base component for Bitbucket repository hooks and merge checks.
 * <p>
 * Wraps a backing service {@link CommitPolicyVerificationService} and exposes
 * utility methods allowing to verify a commit policy over Bitbucket-commit JSON and
 * everything else required to handle a verification result obtained from within
 * a Bitbucket hook.
 */
abstract class AbstractCommitPolicyVerifyingComponent {

    /**
     * Protected so that subclasses can build the changeset JSON in getChangesetAsJson.
     */
    protected CommitJsonTransformer commitJsonTransformer;

    private CommitPolicyVerificationService commitPolicyVerificationService;

    private JiraApplicationLinkProvider jiraApplicationLinkProvider;

    protected AbstractCommitPolicyVerifyingComponent(CommitJsonTransformer commitJsonTransformer,
                                                     CommitPolicyVerificationService commitPolicyVerificationService,
                                                     JiraApplicationLinkProvider jiraApplicationLinkProvider) {
        this.commitJsonTransformer = commitJsonTransformer;
        this.commitPolicyVerificationService = commitPolicyVerificationService;
        this.jiraApplicationLinkProvider = jiraApplicationLinkProvider;
    }

    /**
     * Configuration problems surface from buildCommitPolicyVerificationContext as
     * IllegalStateException and become an ERROR result, so a misconfigured repository is rejected
     * rather than let through. Exceptions from getChangesetAsJson or the service are not caught
     * here and reach the caller; the merge check relies on this to handle NoSuchCommitException.
     */
    protected RepositoryHookResult verify(PreRepositoryHookContext context, RepositoryHookRequest request) {

        // Runs before the context is built, so the subclass must already have stored its request.
        onStart();

        CommitPolicyVerificationContext commitPolicyVerificationContext;
        try {
            commitPolicyVerificationContext = buildCommitPolicyVerificationContext(request.getRepository(), context.getSettings());
        } catch (IllegalStateException ex) {
            getConcreteLogger().warn(String.format("Failed to create commit policy verification context, rejecting commits: %s", ex.getMessage()));
            return onRejectedOrError(CommitPolicyVerificationResult.error(ex.getMessage()));
        }

        // The link is non-null here because the context builder throws when no link resolves.
        getConcreteLogger().debug(String.format("Verification context resolved to commit policy #%d at %s",
                commitPolicyVerificationContext.getCommitPolicyId(),
                commitPolicyVerificationContext.getApplicationLink().getDisplayUrl()));

        String commitAsJson = getChangesetAsJson();

        CommitPolicyVerificationResult commitPolicyVerificationResult = verifyCommits(commitPolicyVerificationContext, commitAsJson);

        getConcreteLogger().debug(String.format("Returning hook result %s", commitPolicyVerificationResult.getType()));

        // Both REJECTED and ERROR results go to the subclass, which chooses between console and
        // web formatting.
        if (commitPolicyVerificationResult.getType() != CommitPolicyVerificationResult.Type.ACCEPTED) {
            return onRejectedOrError(commitPolicyVerificationResult);
        } else {
            // output the verification message to the SCM client
            request.getScmHookDetails().ifPresent(scmHookDetails -> scmHookDetails.out().append(commitPolicyVerificationResult.getMessage()));
            return RepositoryHookResult.accepted();
        }
    }

    /**
     * First hook called by verify; subclasses use it to log what is being verified.
     */
    protected abstract void onStart();

    protected abstract Logger getConcreteLogger();

    /**
     * Supplies the JSON that is sent to the verification service together with the policy ID.
     */
    protected abstract String getChangesetAsJson();

    /**
     * Must turn both REJECTED and ERROR results into a non-accepting hook result.
     */
    protected abstract RepositoryHookResult onRejectedOrError(CommitPolicyVerificationResult result);

    /**
     * The checks run in order: setting present, setting parsable, at least one Jira link, the
     * chosen link resolved, and a non-zero policy ID. The message of the first failure becomes the
     * ERROR text shown to the user.
     */
    private CommitPolicyVerificationContext buildCommitPolicyVerificationContext(Repository repository, Settings settings) throws IllegalStateException {

        String commitPolicySettingRaw = VerificationSettingsHelper.getCommitPolicySettingRaw(settings);

        getConcreteLogger().debug(String.format("Commit policy setting found for repository %s: \"%s\"", repository, commitPolicySettingRaw));

        if (StringUtils.isBlank(commitPolicySettingRaw)) {
            throw new IllegalStateException(String.format("Commit policy setting is blank for repository %s", repository));
        }

        VerificationSettingsHelper.CommitPolicySettings commitPolicySettings;
        try {
            commitPolicySettings = VerificationSettingsHelper.parseCommitPolicySetting(commitPolicySettingRaw);
        } catch (VerificationSettingsHelper.HookSettingsException ex) {
            throw new IllegalStateException(String.format("Failed to parse commit policy setting from \"%s\" in repository %s", commitPolicySettingRaw, repository), ex);
        }

        // Checked before a link is chosen, so a server with no Jira links gets this specific
        // message instead of the generic unresolved-link message below.
        if (jiraApplicationLinkProvider.getLinks().isEmpty()) {
            throw new IllegalStateException("No Jira instances linked via application links were found");
        }

        ApplicationLink applicationLink;
        // A setting without a link ID falls back to the default Jira link; if either lookup yields
        // null, the check below throws.
        if (commitPolicySettings.getApplicationLinkId() != null) {
            applicationLink = jiraApplicationLinkProvider.getLinkById(commitPolicySettings.getApplicationLinkId());
        } else {
            applicationLink = jiraApplicationLinkProvider.getDefaultAppLink();
        }

        if (applicationLink == null) {
            throw new IllegalStateException(String.format("Failed to get application link %s for repository %s", commitPolicySettings.getApplicationLinkId(), repository));
        }

        int commitPolicyId = commitPolicySettings.getCommitPolicyId();

        // A policy ID of zero is refused, so a parsed setting that carries 0 fails here rather
        // than reaching the service.
        if (commitPolicyId == 0) {
            throw new IllegalStateException(String.format("Failed to get non-zero commit policy ID for repository %s", repository));
        }

        return new CommitPolicyVerificationContext(applicationLink, commitPolicyId);
    }

    /**
     * Immutable pairing of the resolved Jira link and policy ID, carried from the context builder
     * to verifyCommits.
     */
    private static class CommitPolicyVerificationContext {
        private final ApplicationLink applicationLink;
        private final int commitPolicyId;

        private CommitPolicyVerificationContext(ApplicationLink applicationLink, int commitPolicyId) {
            this.applicationLink = applicationLink;
            this.commitPolicyId = commitPolicyId;
        }

        private ApplicationLink getApplicationLink() {
            return applicationLink;
        }

        private int getCommitPolicyId() {
            return commitPolicyId;
        }
    }

    private CommitPolicyVerificationResult verifyCommits(CommitPolicyVerificationContext commitPolicyVerificationContext, String commitAsJson) {
        return commitPolicyVerificationService.verify(commitPolicyVerificationContext.getApplicationLink(),
                commitPolicyVerificationContext.getCommitPolicyId(),
                commitAsJson);
    }

    // Utils for CLI output

    protected static RepositoryHookResult createRejectedResultForConsole(CommitPolicyVerificationResult result) {
        // Only ERROR results get a banner. The centred header is padded with (72 - 6) / 2 = 33
        // spaces for "ERROR!" between two lines of 72 '=' characters. REJECTED messages are
        // appended unchanged under the fixed summary.
        StringBuilder builder = new StringBuilder();

        if (result.getType() == CommitPolicyVerificationResult.Type.ERROR) {
            String header = "ERROR!";
            builder.append(StringUtils.repeat('=', 72)).append("\n");
            builder.append(StringUtils.repeat(' ', (72 - header.length()) / 2)).append(header).append("\n");
            builder.append(StringUtils.repeat('=', 72)).append("\n");
        }

        builder.append(result.getMessage());
        return RepositoryHookResult.rejected("Commit policy is violated.", builder.toString());
    }

    // Utils for web UI output

    protected static RepositoryHookResult createRejectedResultForWeb(String summaryMessage, CommitPolicyVerificationResult result, boolean forMergeButton) {
        // Each veto call adds one entry with a summary and a detail. For the merge button, ERROR
        // adds one fixed veto, REJECTED adds no header, and every message line reuses
        // summaryMessage. Elsewhere, a header veto and each line are split into two parts by
        // createVetoArguments.
        RepositoryHookResult.Builder builder = new RepositoryHookResult.Builder();

        if (result.getType() == CommitPolicyVerificationResult.Type.ERROR) {
            if (forMergeButton) {
                builder.veto("Error while verifying the commit policy. Click for details.", "ERROR!");
            } else {
                Pair<String, String> vetoArguments = createVetoArguments("Error while verifying the commit policy.");
                builder.veto(vetoArguments.getLeft(), vetoArguments.getRight());
            }
        } else {
            if (!forMergeButton)  {
                Pair<String, String> vetoArguments = createVetoArguments(summaryMessage);
                builder.veto(vetoArguments.getLeft(), vetoArguments.getRight());
            }
        }

        // Runs of CR and LF collapse into one split point; an empty first element from a leading
        // newline is dropped by the blank check below.
        String[] messageLines = result.getMessage().split("[\\r\\n]+");

        for (String messageLine : messageLines) {
            // Stripping '=', '-' and spaces from both ends turns banner rules into blanks and
            // "==== REJECTED! ====" into "REJECTED!". Both kinds of line are skipped so that only
            // real messages become vetoes.
            String strippedMessageLine = StringUtils.strip(messageLine, "=- ");
            if (StringUtils.isNotBlank(strippedMessageLine) && !"REJECTED!".equals(strippedMessageLine) && !"ERROR!".equals(strippedMessageLine)) {

                if (forMergeButton) {
                    builder.veto(summaryMessage, strippedMessageLine);
                } else {
                    Pair<String, String> vetoArguments = createVetoArguments(strippedMessageLine);
                    builder.veto(vetoArguments.getLeft(), vetoArguments.getRight());
                }
            }
        }

        return builder.build();
    }

    /**
     * Splits at the first space, so "Commit abc lacks key" gives ("Commit", "abc lacks key").
     * Without a space, the last character becomes the detail: "ERROR!" gives ("ERROR", "!"). A
     * one-character message fills both parts, and an empty one gives ("-", "-").
     */
    private static Pair<String, String> createVetoArguments(String message) {

        String summaryMessage;
        String detailedMessage;

        if (message.contains(" ")) {
            summaryMessage = message.substring(0, message.indexOf(" "));
            // Trimming removes the separating space and any trailing whitespace from the detail.
            detailedMessage = message.substring(message.indexOf(" ")).trim();
        } else {
            if (message.length() > 1) {
                summaryMessage = message.substring(0, message.length() - 1);
                detailedMessage = message.substring(message.length() - 1);
            } else if (message.length() == 1) {
                summaryMessage = message;
                detailedMessage = message;
            } else {
                summaryMessage = "-";
                detailedMessage = "-";
            }
        }

        return Pair.of(summaryMessage, detailedMessage);
    }
}
