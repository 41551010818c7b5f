/*
 * Tests the error paths of the REST resource and the servlets through the host's get command,
 * which prints the HTTP status line first. The command exits 0 for the 200 answers and 1 for the
 * 400 and 404 answers shown here.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbevel.bitbucket.plugin.commitpolicy.StandInHostTestSupport;

import org.junit.Test;

/**
 * The rules of the REST resource and the servlets.
 */
public class WebRulesTest extends StandInHostTestSupport {

    @Test
    public void policiesListGivesStatus503AndNoPoliciesWhenJiraIsNotRunning() throws Exception {
        // The list itself still answers 200; the unreachable link shows status 503 and
        // commitPolicies is empty.
        assertEquals(0, bitbucket(linkTo(closedPort()), "get", "/rest/commit-policy-proxy/1.0/commit-policy"));
        assertEquals("HTTP 200\n\n{\"defaultAppLink\":\"jira\",\"commitPolicies\":[],\"appLinks\":[{\"id\":\"jira\",\"name\":\"Test Jira\",\"status\":503}]}\n", output);
    }

    @Test
    public void redirectThatWouldChangeTheHostIsRefused() throws Exception {
        // relativeUrl is appended to the link's URL, and without a leading slash it would run into
        // the host part, so 400 is expected.
        assertEquals(1, bitbucket(links, "get", "/plugins/servlet/commit-policy-jira-redirect?appLinkId=jira&relativeUrl=.evil.example"));
        assertTrue(output, output.startsWith("HTTP 400\n"));
    }

    @Test
    public void gettingStartedNeedsThreePartsAndHasAnAdminVariant() throws Exception {
        // A path with only a project part gives 404.
        assertEquals(1, bitbucket(links, "get", "/plugins/servlet/commit-policy/PRJ"));
        assertTrue(output, output.startsWith("HTTP 404\n"));

        // "admin" in place of project and repository gives the admin variant of the page.
        assertEquals(0, bitbucket(links, "get", "/plugins/servlet/commit-policy/admin/getting-started"));
        assertTrue(output, output.contains("Link Bitbucket to your Jira with an application link"));
    }
}
