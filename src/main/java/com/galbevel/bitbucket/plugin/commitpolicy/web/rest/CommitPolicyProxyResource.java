/*
 * Serves a GET endpoint that collects commit policies from every Jira application link and merges
 * them into one JSON response. For each link, list asks getCommitPoliciesFromJira for a status
 * code and a policy array; that method calls CommitPolicyRestTemplate with a handler that always
 * yields a pair, even on failure. Each policy object is tagged with the id and name of the link it
 * came from. The response holds three members: "defaultAppLink", "commitPolicies" (all policies
 * flattened), and "appLinks" (id, name and per-link status). The HTTP status of the response
 * itself is always 200; failures of individual links show only in their "status" values.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web.rest;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.galbevel.bitbucket.plugin.commitpolicy.service.JiraApplicationLinkProvider;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.CommitPolicyRestHandler;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.CommitPolicyRestTemplate;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.exception.CommitPolicyCredentialException;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.exception.CommitPolicyPluginNotInstalledException;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Path("/commit-policy")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CommitPolicyProxyResource {
    private static Logger log = Logger.getLogger(CommitPolicyProxyResource.class);

    private JiraApplicationLinkProvider jiraApplicationLinkProvider;

    @Inject
    public CommitPolicyProxyResource(final JiraApplicationLinkProvider jiraApplicationLinkProvider) {
        this.jiraApplicationLinkProvider = jiraApplicationLinkProvider;
    }

    /**
     * With two links, where the first returns three policies and the second answers 404, appLinks
     * holds entries with status 200 and 404, and commitPolicies holds the three tagged policies.
     */
    @GET
    @Path("/")
    public Response list() {
        final List<ApplicationLink> applicationLinks = this.jiraApplicationLinkProvider.getLinks();

        // Logged but not an error. The loop simply does not run, and the response carries empty
        // arrays.
        if (applicationLinks.isEmpty()) {
            log.debug("There is no linked Jira found, cannot return commit policies");
        }

        final JsonArray applicationLinksJson = new JsonArray();
        final JsonArray commitPoliciesJson = new JsonArray();
        for (final ApplicationLink applicationLink : applicationLinks) {
            final String applicationId = applicationLink.getId().get();
            final String applicationName = applicationLink.getName();

            log.debug(String.format("Getting commit policies from %s", applicationLink.getDisplayUrl()));
            // Never throws for a failed link: the handler's failure method supplies a status and
            // an empty array, so one broken link does not stop the others.
            final Pair<Integer, JsonArray> statusCodeAndCommitPolicies = getCommitPoliciesFromJira(applicationLink);
            log.debug(String.format("Commit policies returned from %s (status: %s): %s", applicationLink.getDisplayUrl(), statusCodeAndCommitPolicies.getLeft(), statusCodeAndCommitPolicies.getRight()));

            final JsonObject appLinkObject = createAppLinkJsonObject(applicationId, applicationName, statusCodeAndCommitPolicies.getLeft());
            applicationLinksJson.add(appLinkObject);

            // Policies are copied element by element into the shared array, so their order follows
            // the order of the links and then each link's own order.
            for (final JsonElement jsonElement : statusCodeAndCommitPolicies.getRight()) {
                commitPoliciesJson.add(jsonElement);
            }
        }

        final JsonObject resultJson = createResultJsonObject(applicationLinksJson, commitPoliciesJson);

        // The response is built from the JSON string, with 200 OK whatever the per-link outcomes
        // were.
        return Response.ok(resultJson.toString()).build();
    }

    private Pair<Integer, JsonArray> getCommitPoliciesFromJira(final ApplicationLink applicationLink) {
        return CommitPolicyRestTemplate.execute(applicationLink, "/rest/commit-policy/1.0/commit-policy",
              Request.MethodType.GET,
              new CommitPolicyRestHandler<Pair<Integer, JsonArray>>() {

          @Override
          public Pair<Integer, JsonArray> success(final com.atlassian.sal.api.net.Response response) throws ResponseException {
            if (response.isSuccessful()) {
              final String responseBody = response.getResponseBodyAsString();

              final JsonElement json = new JsonParser().parse(responseBody);
              // The body must be a JSON array of objects; anything else throws JsonParseException,
              // which the template reports as a version mismatch.
              if (!json.isJsonArray()) {
                throw new JsonParseException(String.format("Not a JSON array of commit policies: %s", responseBody));
              }
              final JsonArray jsonArray = json.getAsJsonArray();

              for (final JsonElement jsonElement : jsonArray) {
                if (!jsonElement.isJsonObject()) {
                  throw new JsonParseException(String.format("Not a JSON object of a commit policy: %s", jsonElement));
                }
                ((JsonObject) jsonElement).addProperty("applicationId", applicationLink.getId().get());
                ((JsonObject) jsonElement).addProperty("applicationName", applicationLink.getName());
              }

              // Any successful response is reported as 200, whatever the exact status Jira
              // returned.
              return Pair.of(Response.Status.OK.getStatusCode(), jsonArray);
            } else {
              // A non-success status is turned into an exception, which the template maps to a
              // message and then passes to failure below. 404 means the Jira plugin endpoint is
              // missing; every other status, such as 401 or 500, is reported as a credential
              // problem.
              throw response.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()
                  ? new CommitPolicyPluginNotInstalledException()
                  : new CommitPolicyCredentialException();
            }
          }

          @Override
          public Pair<Integer, JsonArray> failure(final Throwable e, final String message) {
            // Only the plugin-not-installed case maps to 404. Every other failure, including auth
            // errors, parse errors and a missing request factory (whose cause is null), maps to
            // 503. The empty array keeps the merge loop in list a no-op for this link.
            final boolean pluginNotInstalled = (e instanceof CommitPolicyPluginNotInstalledException);
            final int statusCode = pluginNotInstalled
                ? Response.Status.NOT_FOUND.getStatusCode()
                : Response.Status.SERVICE_UNAVAILABLE.getStatusCode();

            return Pair.of(statusCode, new JsonArray());
          }
        });
    }

    private static JsonObject createAppLinkJsonObject(final String applicationId, final String applicationName, final int status) {
        final JsonObject object = new JsonObject();

        object.add("id", new JsonPrimitive(applicationId));
        object.add("name", new JsonPrimitive(applicationName));
        object.add("status", new JsonPrimitive(status));

        return object;
    }

    private JsonObject createResultJsonObject(final JsonArray applicationLinksJson, final JsonArray commitPoliciesJson) {
        final JsonObject resultJsonObject = new JsonObject();
        // "defaultAppLink" is an empty string when the provider returns no default link or the
        // link has no id.
        final ApplicationLink defaultAppLink = this.jiraApplicationLinkProvider.getDefaultAppLink();
        final boolean hasValidDefaultAppLink = defaultAppLink != null && defaultAppLink.getId() != null;
        resultJsonObject.add("defaultAppLink", new JsonPrimitive(hasValidDefaultAppLink ? defaultAppLink.getId().toString() : ""));
        resultJsonObject.add("commitPolicies", commitPoliciesJson);
        resultJsonObject.add("appLinks", applicationLinksJson);

        return resultJsonObject;
    }
}
