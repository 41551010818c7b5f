// Stand-in for a Jira with the Commit Policy Plugin for Jira: answers the two commit policy REST calls that
// the Bitbucket plugin makes, checking for real the commits and refs it is sent against a policies file.
package com.galbevel.standin.jira;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on the loopback address only:
 * GET /rest/commit-policy/1.0/commit-policy: the policies of the file;
 * POST /rest/commit-policy/1.0/commit-policy/{id}/verification: the verdict on the JSON the plugin sends.
 * A policy has an id, a name, a commitMessagePattern that every commit message must contain, and may have a
 * refNamePattern that every added branch or tag name must match.
 * Usage: JiraServer &lt;port&gt; &lt;policies file&gt;
 */
public class JiraServer {

    private static final String BASE_PATH = "/rest/commit-policy/1.0/commit-policy";

    private static final Pattern VERIFICATION_PATH = Pattern.compile(Pattern.quote(BASE_PATH) + "/(\\d+)/verification");

    private final JsonArray policies;

    private JiraServer(JsonArray policies) {
        this.policies = policies;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: jira <port> <policies file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println(String.format("Stand-in Jira listening on http://localhost:%d", server.getAddress().getPort()));
    }

    /**
     * Starts the server on the loopback address; port 0 takes a free port.
     */
    public static HttpServer start(int port, Path policiesFile) throws IOException {
        JiraServer jira = new JiraServer(JsonParser.parseString(Files.readString(policiesFile)).getAsJsonArray());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH, jira::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher verification = VERIFICATION_PATH.matcher(path);
        if ("GET".equals(exchange.getRequestMethod()) && path.matches(Pattern.quote(BASE_PATH) + "/?")) {
            send(exchange, 200, "application/json", policies.toString());
        } else if ("POST".equals(exchange.getRequestMethod()) && verification.matches()) {
            verify(exchange, Integer.parseInt(verification.group(1)));
        } else {
            sendError(exchange, 404, String.format("No resource at %s %s", exchange.getRequestMethod(), path));
        }
    }

    private void verify(HttpExchange exchange, int policyId) throws IOException {
        JsonObject policy = findPolicy(policyId);
        if (policy == null) {
            sendError(exchange, 404, String.format("Commit policy #%d does not exist", policyId));
            return;
        }
        JsonObject changes;
        try {
            changes = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ex) {
            sendError(exchange, 400, String.format("The request body is not a JSON object: %s", ex.getMessage()));
            return;
        }

        Pattern messagePattern = Pattern.compile(policy.get("commitMessagePattern").getAsString());
        List<String> breaches = new ArrayList<>();
        JsonArray commits = changes.getAsJsonArray("commits");
        for (JsonElement element : commits) {
            JsonObject commit = element.getAsJsonObject();
            String firstLine = commit.get("message").getAsString().split("\n", 2)[0].trim();
            if (!messagePattern.matcher(commit.get("message").getAsString()).find()) {
                breaches.add(String.format("Commit %s on branch %s (\"%s\"): the message does not contain %s",
                        commit.get("id").getAsString(), commit.get("branch").getAsString(), firstLine, messagePattern));
            }
        }
        if (policy.has("refNamePattern")) {
            Pattern refNamePattern = Pattern.compile(policy.get("refNamePattern").getAsString());
            checkAddedRefs(changes.getAsJsonArray("branches"), "Branch", refNamePattern, breaches);
            checkAddedRefs(changes.getAsJsonArray("tags"), "Tag", refNamePattern, breaches);
        }

        String policyName = policy.get("name").getAsString();
        JsonObject verdict = new JsonObject();
        verdict.addProperty("ok", breaches.isEmpty());
        verdict.addProperty("rejectionMessageFormatted", breaches.isEmpty()
                ? String.format("Commit policy \"%s\" passed: %d commits checked.", policyName, commits.size())
                : rejection(policyName, breaches));
        send(exchange, 200, "application/json", verdict.toString());
    }

    /**
     * Added refs are "a" from the UI's requests and "A" from pushes.
     */
    private static void checkAddedRefs(JsonArray refs, String kind, Pattern refNamePattern, List<String> breaches) {
        for (JsonElement element : refs) {
            JsonObject ref = element.getAsJsonObject();
            String name = ref.get("name").getAsString();
            if ("a".equalsIgnoreCase(ref.get("action").getAsString()) && !refNamePattern.matcher(name).matches()) {
                breaches.add(String.format("%s %s: the name does not match %s", kind, name, refNamePattern));
            }
        }
    }

    private static String rejection(String policyName, List<String> breaches) {
        String line = "=".repeat(72);
        String header = "REJECTED!";
        StringBuilder builder = new StringBuilder();
        builder.append(line).append("\n");
        builder.append(" ".repeat((72 - header.length()) / 2)).append(header).append("\n");
        builder.append(line).append("\n");
        builder.append(String.format("Commit policy \"%s\" is violated:", policyName));
        for (String breach : breaches) {
            builder.append("\n").append(breach);
        }
        return builder.toString();
    }

    private JsonObject findPolicy(int policyId) {
        for (JsonElement element : policies) {
            if (element.getAsJsonObject().get("id").getAsInt() == policyId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        String escaped = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        send(exchange, status, "application/xml", String.format(
                "<status><status-code>%d</status-code><message>%s</message></status>", status, escaped));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
