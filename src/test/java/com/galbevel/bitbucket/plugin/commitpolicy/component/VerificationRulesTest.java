/*
 * Tests the error paths and limits of the pre-receive hook and the merge check. Bad settings are
 * written straight into git config, and Jira's answers are controlled with fakeJira or closedPort.
 * The last two tests call host.mergeCheck() and host.hook() directly, with a hand-built
 * PreRepositoryHookContext whose nested lambdas supply the settings map. A web result comes back
 * as one line per message, shaped "[head] rest", and the expected strings are built the same way.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.bitbucket.commit.NoSuchCommitException;
import com.atlassian.bitbucket.event.branch.BranchHookRequest;
import com.atlassian.bitbucket.hook.repository.PreRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.galbevel.bitbucket.plugin.commitpolicy.StandInHostTestSupport;
import com.galbevel.standin.bitbucket.BitbucketHost;
import com.galbevel.standin.bitbucket.GitModel.GitRef;
import com.galbevel.standin.bitbucket.GitModel.GitRefChange;
import com.galbevel.standin.bitbucket.GitModel.GitRepository;
import com.galbevel.standin.bitbucket.GitServices;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Test;

/**
 * The rules of the hook and the merge check: the verification context, Jira's verdict and the web results.
 */
public class VerificationRulesTest extends StandInHostTestSupport {

    /**
     * Every web error output starts with this line, before its per-message lines.
     */
    private static final String WEB_ERROR = "[Error] while verifying the commit policy.";

    @Test
    public void eachBadVerificationContextIsAnErrorForPushesAndBranches() throws Exception {
        createRepository();
        // Columns: the value written as the setting, the links setting for the host, and the
        // message expected for both pushes and branches.
        String[][] cases = {
            {" ", links, "Commit policy setting is blank for repository repo.git"},
            {"abc", links, "Failed to parse commit policy setting from \"abc\" in repository repo.git"},
            {"elsewhere#1", links, "Failed to get application link elsewhere for repository repo.git"},
            {"0", links, "Failed to get non-zero commit policy ID for repository repo.git"},
            {"1", "", "No Jira instances linked via application links were found"},
        };
        for (String[] testCase : cases) {
            // enable gets a valid "1" so the hook is installed; the bad value is then written to
            // git config under the setting's key, which gets it past the check that enable makes.
            assertEquals(0, bitbucket(testCase[1], "enable", repository.getPath(), "1"));
            assertEquals(0, git(repository, "config", "bitbucket.commit-policy-id", testCase[0]));
            // The message carries a key, so only the settings error can stop the push.
            commit("ABC-2 " + testCase[2]);
            assertNotEquals(0, git(work, "push", "origin", "master"));
            assertTrue(output, output.contains("ERROR!") && output.contains(testCase[2]));
            // Drops the refused local commit so every case starts from the same master.
            assertEquals(0, git(work, "reset", "-q", "--hard", "HEAD~1"));

            assertEquals(1, bitbucket(testCase[1], "branch", repository.getPath(), "create", "feature/x", "master"));
            // The web form splits the message at its first space, e.g. "No Jira instances
            // linked..." gives "[No] Jira instances linked...".
            String[] words = testCase[2].split(" ", 2);
            assertTrue(output, output.startsWith(WEB_ERROR) && output.contains(String.format("[%s] %s", words[0], words[1])));
        }
    }

    @Test
    public void unknownPolicyAndJiraNotRunningAreErrors() throws Exception {
        createRepository();
        // Policy 99 is absent from the Jira's policies, while the setting itself parses.
        assertEquals(0, bitbucket(links, "enable", repository.getPath(), "99"));
        assertEquals(1, bitbucket(links, "branch", repository.getPath(), "create", "feature/x", "master"));
        assertTrue(output, output.startsWith(WEB_ERROR) && output.contains("[Commit] policy #99 does not exist"));

        assertEquals(0, bitbucket(links, "enable", repository.getPath(), "1"));
        // closedPort opens a loopback socket and closes it again, so nothing listens on that port
        // and the connection fails.
        assertEquals(1, bitbucket(linkTo(closedPort()), "branch", repository.getPath(), "create", "feature/x", "master"));
        assertTrue(output, output.startsWith(WEB_ERROR) && output.contains("[Failed] to connect to Commit Policy Plugin for Jira"));
    }

    @Test
    public void bannerLinesAreDroppedAndEachLineIsOneWebVeto() throws Exception {
        createRepository();
        pushBranch("feature/x", "ABC-3 on a branch");
        // Jira's rejection text: the lines =====, REJECTED!, ----- and the blank line are dropped,
        // which leaves three lines.
        String rejection = "{\"ok\": false, \"rejectionMessageFormatted\": \"=====\\n   REJECTED!\\n-----\\n\\nSeveral words here\\nOneword\\nX\"}";
        HttpServer rejectingJira = fakeJira(rejection, new ArrayList<>());
        try {
            String rejectingLinks = linkTo(rejectingJira.getAddress().getPort());
            assertEquals(0, bitbucket(rejectingLinks, "enable", repository.getPath(), "1"));
            assertEquals(1, bitbucket(rejectingLinks, "branch", repository.getPath(), "create", "feature/y", "master"));
            // Branch: one heading veto, then one veto per kept line. "Oneword" has no space and
            // shows as [Onewor] d, and the one-character "X" shows as [X] X.
            assertEquals("[This] operation violates the commit policy.\n[Several] words here\n[Onewor] d\n[X] X\n", output);

            assertEquals(1, bitbucket(rejectingLinks, "merge", repository.getPath(), "feature/x", "master"));
            String summary = "[This pull request can't be merged because it violates the commit policy. Click for details.] ";
            // Merge: the pull request heading, then each kept line behind the same fixed summary,
            // with no heading veto.
            assertEquals(String.format("Pull request #1: feature/x into master\n%1$sSeveral words here\n%1$sOneword\n%1$sX\n", summary), output);
        } finally {
            rejectingJira.stop(0);
        }
    }

    @Test
    public void missingCommitIsAcceptedOnADryRunAndRethrownOnAMerge() throws Exception {
        createRepository();
        File fork = temp.newFolder("fork.git");
        // The fork is cloned from the repository, and then gets a commit that the repository never
        // receives.
        assertEquals(0, git(fork, "clone", "-q", "--bare", repository.getPath(), "."));
        git(work, "checkout", "-q", "-b", "feature/fork");
        commit("ABC-4 only in the fork");
        assertEquals(0, git(work, "push", "-q", fork.getPath(), "feature/fork"));

        try (BitbucketHost host = new BitbucketHost(links, System.out)) {
            GitServices services = host.services();
            PullRequest pullRequest = services.openPullRequest(services.repository(fork), "feature/fork", services.repository(repository), "master");
            Map<String, Object> settings = Map.of("commit-policy-id", "1");
            // The nested lambdas build a context whose settings always map commit-policy-id to
            // "1".
            PreRepositoryHookContext context = () -> () -> settings;
            // true marks a dry run, where the commit missing from the target repository is
            // accepted.
            assertTrue(host.mergeCheck().preUpdate(context, new PullRequestMergeHookRequest(pullRequest, true)).isAccepted());
            // On a real merge the NoSuchCommitException comes out of preUpdate.
            assertThrows(NoSuchCommitException.class, () -> host.mergeCheck().preUpdate(context, new PullRequestMergeHookRequest(pullRequest, false)));
        }
    }

    @Test
    public void concurrentChecksEachVerifyTheirOwnRequest() throws Exception {
        createRepository();
        assertEquals(0, git(repository, "rev-parse", "master"));
        // master's commit id becomes the new value of the ref-add changes below.
        String master = output.trim();
        pushBranch("feature/bad", "no issue key");
        git(work, "checkout", "-q", "master");
        pushBranch("feature/good", "ABC-5 with a key");

        try (BitbucketHost host = new BitbucketHost(links, System.out)) {
            GitServices services = host.services();
            GitRepository repo = services.repository(repository);
            PullRequest bad = services.openPullRequest(repo, "feature/bad", repo, "master");
            PullRequest good = services.openPullRequest(repo, "feature/good", repo, "master");
            assertBadRefusedAndGoodAccepted(
                    context -> host.mergeCheck().preUpdate(context, new PullRequestMergeHookRequest(bad, false)),
                    context -> host.mergeCheck().preUpdate(context, new PullRequestMergeHookRequest(good, false)));

            GitRef wrongName = new GitRef("refs/heads/wrong-name", "wrong-name", StandardRefType.BRANCH);
            GitRef goodName = new GitRef("refs/heads/feature/y", "feature/y", StandardRefType.BRANCH);
            // Forty zeros is git's id for a ref that did not exist, the old value of an ADD
            // change.
            String zero = "0".repeat(40);
            // wrong-name breaks policy 2's branch naming rule, while feature/y passes it.
            assertBadRefusedAndGoodAccepted(
                    context -> host.hook().preUpdate(context, new BranchHookRequest(repo, wrongName, new GitRefChange(wrongName, zero, master, RefChangeType.ADD))),
                    context -> host.hook().preUpdate(context, new BranchHookRequest(repo, goodName, new GitRefChange(goodName, zero, master, RefChangeType.ADD))));
        }
    }

    /**
     * Runs both checks at once on policy 2; each waits for the other when it reads its settings.
     */
    private static void assertBadRefusedAndGoodAccepted(Function<PreRepositoryHookContext, RepositoryHookResult> bad,
            Function<PreRepositoryHookContext, RepositoryHookResult> good) throws Exception {
        // Two parties: each check blocks while it reads its settings until the other arrives. Both
        // verifications therefore overlap, and each must still return the verdict for its own
        // request.
        Phaser bothStarted = new Phaser(2);
        Map<String, Object> settings = Map.of("commit-policy-id", "2");
        PreRepositoryHookContext context = () -> {
            bothStarted.arriveAndAwaitAdvance();
            return () -> settings;
        };
        // Two threads are needed; with one, the first check would wait at the phaser until the
        // timeout.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            Future<RepositoryHookResult> badResult = executor.submit(() -> bad.apply(context));
            Future<RepositoryHookResult> goodResult = executor.submit(() -> good.apply(context));
            // The 60-second limit turns a hang into a failure.
            assertFalse(badResult.get(60, TimeUnit.SECONDS).isAccepted());
            assertTrue(goodResult.get(60, TimeUnit.SECONDS).isAccepted());
        } finally {
            executor.shutdownNow();
        }
    }
}
