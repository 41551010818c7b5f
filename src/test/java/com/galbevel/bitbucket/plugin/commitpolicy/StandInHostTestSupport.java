package com.galbevel.bitbucket.plugin.commitpolicy;

import static org.junit.Assert.assertEquals;

import com.galbevel.standin.bitbucket.BitbucketHost;
import com.galbevel.standin.jira.JiraServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts what the tests need: the stand-in Jira on a free port, git repositories in a temporary folder, and
 * the stand-in Bitbucket host, which loads the plugin through its own plugin-context.xml.
 */
public abstract class StandInHostTestSupport {

    /**
     * A new folder per test keeps repo.git and work from clashing between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected static HttpServer jira;

    /**
     * The links setting of the host: one link, "jira", to the stand-in Jira.
     */
    protected static String links;

    protected String output;

    protected File repository;

    protected File work;

    @BeforeClass
    public static void startJira() throws IOException {
        jira = JiraServer.start(0, Paths.get("stubs/policies.json"));
        links = linkTo(jira.getAddress().getPort());
    }

    @AfterClass
    public static void stopJira() {
        jira.stop(0);
    }

    protected static String linkTo(int port) {
        return String.format("jira,Test Jira,http://localhost:%d", port);
    }

    /**
     * Returns a port that nothing listens on once the socket closes (unless another process takes
     * it), so it can stand for a Jira that is not running.
     */
    protected static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * A Jira that answers every request with the given JSON and keeps the bodies it was sent.
     */
    protected static HttpServer fakeJira(String answer, List<String> requests) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 uses the system default; context "/"
        // matches every path.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's thread, so a caller that reads requests from the
            // test thread needs a thread-safe list.
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Runs a command of the host with the given links setting; what it prints is kept in output.
     */
    protected int bitbucket(String linksSetting, String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // If run throws, output is not set and still holds the text of the previous command.
        try (BitbucketHost host = new BitbucketHost(linksSetting, new PrintStream(bytes, true, StandardCharsets.UTF_8))) {
            int status = host.run(args);
            output = bytes.toString(StandardCharsets.UTF_8);
            return status;
        }
    }

    /**
     * Runs git with a test identity; its output and errors are kept in output.
     */
    protected int git(File directory, String... args) throws Exception {
        // The -c identity lets commits succeed without any global git configuration.
        List<String> command = new ArrayList<>(Arrays.asList("git", "-c", "user.name=Test", "-c", "user.email=test@example.com"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout means one full read drains the process before waitFor, so git
        // never blocks on a full error pipe.
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /**
     * A bare repository whose master holds one commit "ABC-1 first", and its clone in work.
     */
    protected void createRepository() throws Exception {
        repository = temp.newFolder("repo.git");
        work = temp.newFolder("work");
        // "-b master" fixes the branch name whatever the default branch setting is.
        assertEquals(0, git(repository, "init", "-q", "--bare", "-b", "master"));
        assertEquals(0, git(work, "clone", "-q", repository.getPath(), "."));
        // -B makes master the current branch of the empty clone, creating or resetting it.
        git(work, "checkout", "-q", "-B", "master");
        commit("ABC-1 first");
        assertEquals(0, git(work, "push", "-q", "origin", "master"));
    }

    /**
     * Pushes a new branch of master, before the hook is enabled, holding one commit with that message.
     */
    protected void pushBranch(String branch, String message) throws Exception {
        // -b branches from the current checkout, so callers switch back to master first when the
        // new branch must not carry earlier commits.
        git(work, "checkout", "-q", "-b", branch);
        commit(message);
        assertEquals(0, git(work, "push", "-q", "origin", branch));
    }

    protected void commit(String message) throws Exception {
        // The message is written as the file content so each commit has a change; two commits with
        // the same message in a row would leave nothing to commit and fail the assertion.
        Files.writeString(new File(work, "file.txt").toPath(), message);
        assertEquals(0, git(work, "add", "file.txt"));
        assertEquals(0, git(work, "commit", "-q", "-m", message));
    }
}
