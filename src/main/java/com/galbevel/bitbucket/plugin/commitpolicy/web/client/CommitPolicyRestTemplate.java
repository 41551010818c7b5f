/*
 * Sends one impersonated request over a Jira application link and gives back a result that the
 * caller's handler produces in every case. The public execute methods build the request, attach a
 * body for POST and PUT, and route the response to the handler's success method. Every failure
 * path ends in withError, which logs the message with the link's display URL and the request URL,
 * then returns handler.failure. Callers therefore never see these exceptions. Failure handling is
 * theirs to shape: they can return a fallback value from failure instead of dealing with
 * exceptions.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web.client;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.gson.JsonParseException;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.exception.CommitPolicyCredentialException;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.exception.CommitPolicyPluginNotInstalledException;
import com.galbevel.bitbucket.plugin.commitpolicy.web.client.exception.CommitPolicyRestException;

import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

public class CommitPolicyRestTemplate {
    private static Logger log = Logger.getLogger(CommitPolicyRestTemplate.class);

    /**
     * Convenience overload with no request body. The null body is ignored anyway, because a body
     * is only set for POST and PUT.
     */
    public static <T> T execute(final ApplicationLink applicationLink, final String url, final Request.MethodType method, final CommitPolicyRestHandler<T> handler) {
        return execute(applicationLink, url, method, null, handler);
    }

    public static <T> T execute(final ApplicationLink applicationLink, final String url, final Request.MethodType method, final String requestBody, final CommitPolicyRestHandler<T> handler) {
        log.debug(String.format("Calling application link %s with URL %s", applicationLink.getDisplayUrl(), url));

        try {
            // Requests run as the current Bitbucket user on the Jira side. A null factory means
            // impersonation is unavailable, so the call fails before any request is built.
            final ApplicationLinkRequestFactory requestFactory = applicationLink.createImpersonatingAuthenticatedRequestFactory();
            if (requestFactory == null) {
                return withError(handler, applicationLink, url, "Failed to authenticate Jira (is OAuth with impersonation enabled for the application link?)");
            }

            final ApplicationLinkRequest request = requestFactory.createRequest(method, url);

            T result;
            try {
                // Only POST and PUT carry a body. For GET or DELETE, requestBody is dropped even
                // when it is non-null.
                if (method == Request.MethodType.POST || method == Request.MethodType.PUT) {
                    request.setRequestBody(requestBody);
                }

                // The JSON Content-Type header is added to every request, GET included. Status and
                // body are handed unchanged to handler.success, so the handler decides what counts
                // as success.
                result = request.addHeader("Content-Type", MediaType.APPLICATION_JSON)
                        .execute(new ApplicationLinkResponseHandler<T>() {
                    @Override
                    public T handle(Response response)
                            throws ResponseException {
                        log.debug(String.format("Call to application link %s with URL %s returned with status %d", applicationLink.getDisplayUrl(), url, response.getStatusCode()));

                        return handler.success(response);
                    }

                    @Override
                    public T credentialsRequired(Response response)
                            throws ResponseException {
                        // Being unchecked, this needs no declaration on the callback and is
                        // matched by the outer catch for CommitPolicyCredentialException, not by
                        // the ResponseException catch.
                        throw new CommitPolicyCredentialException();
                    }
                });
            } catch (final ResponseException e) {
                // Network or protocol failures from execute, or a ResponseException thrown by the
                // handler, become a handler failure carrying the cause.
                return withError(handler, applicationLink, url, "Failed to connect to Commit Policy Plugin for Jira", e);
            }

            // A null result from handler.success is treated as an authentication problem and
            // reported with a null cause.
            return result != null ? result
                    : withError(handler, applicationLink, url, "Failed to authenticate to Jira (have you configured the application link properly?)");
        } catch (final JsonParseException e) {
            return withError(handler, applicationLink, url, "Failed to parse the JSON response (are you using compatible versions of the Commit Policy Plugin for Bitbucket and the Commit Policy Plugin for Jira?)", e);
        } catch (final CredentialsRequiredException e) {
            return withError(handler, applicationLink, url, String.format("Credentials required to authenticate to Jira (does user <%s> exist in Jira?)", getCurrentUserName()), e);
        } catch (final CommitPolicyCredentialException e) {
            return withError(handler, applicationLink, url, String.format("Credentials required to authenticate to Jira as not having a session yet (does user <%s> exist in Jira?)", getCurrentUserName()), e);
        } catch (final CommitPolicyPluginNotInstalledException e) {
            return withError(handler, applicationLink, url, "Failed to connect to the REST endpoint of Commit Policy Plugin for Jira (is the Commit Policy Plugin for Jira installed?)", e);
        } catch (final CommitPolicyRestException e) {
            return withError(handler, applicationLink, url, e.getMessage(), e);
        }
    }

    /**
     * Used only to enrich error messages. The AuthenticationContext is looked up statically, and
     * "<unknown>" is returned when either the context or its current user is absent.
     */
    private static String getCurrentUserName() {
        final AuthenticationContext authenticationContext = ComponentLocator.getComponent(AuthenticationContext.class);

        return authenticationContext != null && authenticationContext.getCurrentUser() != null
            ? authenticationContext.getCurrentUser().getName()
            : "<unknown>";
    }

    private static <T> T withError(CommitPolicyRestHandler<T> handler, ApplicationLink applicationLink, String url, String message) {
        return withError(handler, applicationLink, url, message, null);
    }

    /**
     * Appends the link's display URL and the request URL to the message. The stack trace is logged
     * only when a cause exists, and the cause, possibly null, is passed to handler.failure so the
     * caller can tell failure kinds apart.
     */
    private static <T> T withError(CommitPolicyRestHandler<T> handler, ApplicationLink applicationLink, String url, String message, Throwable e) {
        String fullMessage = String.format("%s (application link: %s, URL: %s)", message, applicationLink.getDisplayUrl(), url);

        if (e != null) {
            log.error(fullMessage, e);
        } else {
            log.error(fullMessage);
        }

        return handler.failure(e, fullMessage);
    }
}
