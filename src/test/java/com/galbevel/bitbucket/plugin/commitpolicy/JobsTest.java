/*
 * Runs each plugin job end to end: a test drives a BitbucketHost command or real git against the
 * bare repository that createRepository builds, then checks the exit status and the text kept in
 * output. Because output is overwritten by every bitbucket or git call, each assertion on it must
 * follow the call it checks. The push, branch and merge tests need createRepository before enable.
 * The REST, redirect and getting-started tests need only the Jira link that is set up once for the
 * class.
 */
package com.galbevel.bitbucket.plugin.commitpolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * One test a job, each started as its users start it, through the stand-in Bitbucket host.
 */
public class JobsTest extends StandInHostTestSupport {

    @Test
    public void enableRefusesABlankSetting() throws Exception {
        createRepository();
        // A blank setting makes enable exit with status 1.
        assertEquals(1, bitbucket(links, "enable", repository.getPath(), " "));
        assertTrue(output, output.contains("commit-policy-id: Non-blank commit policy ID must be provided."));
        // A refused enable must leave no pre-receive hook in the bare repository.
        assertFalse(new File(repository, "hooks/pre-receive").exists());
    }

    @Test
    public void pushIsRefusedOrAcceptedByThePolicy() throws Exception {
        createRepository();
        // "1" names policy 1 with no link id in front, unlike the "jira#2" setting used below.
        assertEquals(0, bitbucket(links, "enable", repository.getPath(), "1"));
        commit("no issue key");
        // The commit on master carries no issue key, so the hook must refuse the push.
        assertNotEquals(0, git(work, "push", "origin", "master"));
        assertTrue(output, output.contains("REJECTED!") && output.contains("(\"no issue key\"): the message does not contain"));

        // Amending replaces the refused commit instead of adding a second one, so the next push
        // checks exactly one commit, matching "1 commits checked".
        assertEquals(0, git(work, "commit", "-q", "--amend", "-m", "ABC-2 with a key"));
        assertEquals(output, 0, git(work, "push", "origin", "master"));
        assertTrue(output, output.contains("Commit policy \"Issue key in every commit\" passed: 1 commits checked."));
    }

    @Test
    public void branchWithARefusedNameIsNotCreated() throws Exception {
        createRepository();
        // "jira#2" picks the link jira and policy 2, which refuses the branch name wrong-name.
        assertEquals(0, bitbucket(links, "enable", repository.getPath(), "jira#2"));
        assertEquals(1, bitbucket(links, "branch", repository.getPath(), "create", "wrong-name", "master"));
        assertTrue(output, output.contains("[Branch] wrong-name: the name does not match"));
        // rev-parse --verify fails for a missing ref, which shows that the branch was never
        // written to the bare repository.
        assertNotEquals(0, git(repository, "rev-parse", "--verify", "refs/heads/wrong-name"));
    }

    @Test
    public void mergeIsVetoed() throws Exception {
        createRepository();
        // The branch is pushed before enable, so its keyless commit gets in unchecked and only the
        // merge can refuse it.
        pushBranch("feature/x", "no issue key");
        assertEquals(0, bitbucket(links, "enable", repository.getPath(), "1"));
        assertEquals(1, bitbucket(links, "merge", repository.getPath(), "feature/x", "master"));
        assertTrue(output, output.contains("[This pull request can't be merged because it violates the commit policy. Click for details.] Commit "));
    }

    @Test
    public void policiesAreListedOverRest() throws Exception {
        // No repository is needed; the policies come from the Jira started for the class.
        assertEquals(0, bitbucket(links, "get", "/rest/commit-policy-proxy/1.0/commit-policy/"));
        assertTrue(output, output.startsWith("HTTP 200"));
        assertTrue(output, output.contains("\"defaultAppLink\":\"jira\""));
        assertTrue(output, output.contains("\"name\":\"Issue key and branch naming\",") && output.contains("\"applicationId\":\"jira\""));
        assertTrue(output, output.contains("\"appLinks\":[{\"id\":\"jira\",\"name\":\"Test Jira\",\"status\":200}]"));
    }

    @Test
    public void redirectGoesToTheLinkedJira() throws Exception {
        assertEquals(0, bitbucket(links, "get", "/plugins/servlet/commit-policy-jira-redirect?appLinkId=jira&relativeUrl=/browse/ABC-1"));
        // The target is the link's URL plus relativeUrl, so the expected port is the Jira's, which
        // is only known at run time.
        assertTrue(output, output.startsWith(String.format("HTTP 302\nLocation: http://localhost:%d/browse/ABC-1", jira.getAddress().getPort())));
    }

    @Test
    public void gettingStartedPageIsRendered() throws Exception {
        assertEquals(0, bitbucket(links, "get", "/plugins/servlet/commit-policy/PRJ/repo/getting-started"));
        assertTrue(output, output.startsWith("HTTP 200"));
        assertTrue(output, output.contains("repository <b>repo</b> in project <b>PRJ</b>"));
    }
}
