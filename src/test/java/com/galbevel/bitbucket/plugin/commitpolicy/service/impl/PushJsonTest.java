/*
 * Checks the JSON body that the pre-receive hook sends to Jira on a push. fakeJira records each
 * request body in requests, and push runs git push with the given refspecs, then parses the single
 * request that push caused. One test walks through a new branch, a tag and a branch deletion in
 * turn, on the same work clone.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galbevel.bitbucket.plugin.commitpolicy.StandInHostTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The JSON that a push sends to Jira, as the stand-in host's pre-receive hook makes it.
 */
public class PushJsonTest extends StandInHostTestSupport {

    /**
     * The server's handler adds request bodies from its own thread while the test reads them, so
     * the list must tolerate both.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private JsonObject push(String... refspecs) throws Exception {
        // Clearing first lets each push assert on its own request only.
        requests.clear();
        // Three fixed arguments come first, e.g. one refspec gives "push -q origin feature/new".
        String[] args = new String[refspecs.length + 3];
        args[0] = "push";
        args[1] = "-q";
        args[2] = "origin";
        System.arraycopy(refspecs, 0, args, 3, refspecs.length);
        assertEquals(output, 0, git(work, args));
        assertEquals(1, requests.size());
        return JsonParser.parseString(requests.get(0)).getAsJsonObject();
    }

    @Test
    public void newBranchSendsOnlyItsOwnCommitsTagsNoneAndDeletionsOnlyTheirEntry() throws Exception {
        createRepository();
        // Jira accepts everything, so each push succeeds and only the sent JSON is checked.
        HttpServer acceptingJira = fakeJira("{\"ok\": true, \"rejectionMessageFormatted\": \"fine\"}", requests);
        try {
            assertEquals(0, bitbucket(linkTo(acceptingJira.getAddress().getPort()), "enable", repository.getPath(), "1"));
            git(work, "checkout", "-q", "-b", "feature/new");
            commit("ABC-2 second");
            commit("ABC-3 third");
            JsonObject branch = push("feature/new");
            assertEquals("[{\"name\":\"feature/new\",\"action\":\"A\"}]", branch.get("branches").toString());
            JsonArray commits = branch.getAsJsonArray("commits");
            // Only the two commits that are not on master are sent, oldest first; "ABC-1 first" is
            // left out.
            assertEquals(2, commits.size());
            assertEquals("ABC-2 second", commits.get(0).getAsJsonObject().get("message").getAsString());
            assertEquals("ABC-3 third", commits.get(1).getAsJsonObject().get("message").getAsString());
            assertFalse(commits.get(0).getAsJsonObject().get("isExisting").getAsBoolean());

            commit("ABC-4 tagged only");
            assertEquals(0, git(work, "tag", "v2"));
            JsonObject tag = push("v2");
            // The tag's new commit "ABC-4 tagged only" is not sent: a push of only a tag lists the
            // tag and no commits.
            assertEquals("[{\"name\":\"v2\",\"action\":\"A\"}]", tag.get("tags").toString());
            assertEquals("[]", tag.get("commits").toString());

            // An empty source before the colon deletes the remote branch; its entry has action D,
            // and no commits are sent.
            JsonObject deletion = push(":feature/new");
            assertEquals("[{\"name\":\"feature/new\",\"action\":\"D\"}]", deletion.get("branches").toString());
            assertEquals("[]", deletion.get("commits").toString());
        } finally {
            acceptingJira.stop(0);
        }
    }
}
