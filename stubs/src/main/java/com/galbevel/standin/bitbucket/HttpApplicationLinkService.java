// Stand-in for Bitbucket's application links to Jira: the links come from one setting, and their requests
// really go over HTTP to the link's URL.
package com.galbevel.standin.bitbucket;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Jira links of the setting {@value #LINKS_VARIABLE}: "&lt;id&gt;,&lt;name&gt;,&lt;url&gt;" entries separated
 * by ";", in order; the first is the default link.
 */
public class HttpApplicationLinkService implements ApplicationLinkService {

    public static final String LINKS_VARIABLE = "JIRA_APPLINKS";

    private final List<ApplicationLink> links = new ArrayList<>();

    public HttpApplicationLinkService(String setting) {
        for (String entry : setting == null ? new String[0] : setting.split(";")) {
            if (!entry.isBlank()) {
                String[] parts = entry.trim().split(",", 3);
                if (parts.length != 3) {
                    throw new IllegalArgumentException(String.format("%s entry \"%s\" is not <id>,<name>,<url>", LINKS_VARIABLE, entry));
                }
                links.add(new HttpApplicationLink(parts[0].trim(), parts[1].trim(), URI.create(parts[2].trim())));
            }
        }
    }

    @Override
    public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) {
        return type == JiraApplicationType.class ? Collections.unmodifiableList(links) : Collections.emptyList();
    }

    private static class HttpApplicationLink implements ApplicationLink, ApplicationLinkRequestFactory {

        private final ApplicationId id;
        private final String name;
        private final URI url;

        private HttpApplicationLink(String id, String name, URI url) {
            this.id = new ApplicationId(id);
            this.name = name;
            this.url = url;
        }

        @Override
        public ApplicationId getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public URI getDisplayUrl() {
            return url;
        }

        /**
         * The link hands back itself, so requests go out with only the headers the caller adds,
         * unlike Bitbucket's impersonating factory, which authenticates each request as the
         * current user.
         */
        @Override
        public ApplicationLinkRequestFactory createImpersonatingAuthenticatedRequestFactory() {
            return this;
        }

        @Override
        public ApplicationLinkRequest createRequest(Request.MethodType methodType, String path) {
            return new HttpRequest(methodType, url + path);
        }
    }

    private static class HttpRequest implements ApplicationLinkRequest {

        private final Request.MethodType method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String body;

        private HttpRequest(Request.MethodType method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public ApplicationLinkRequest setRequestBody(String requestBody) {
            body = requestBody;
            return this;
        }

        @Override
        public ApplicationLinkRequest addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * Sends the request; a 401 goes to credentialsRequired, every other answer to handle.
         */
        @Override
        public <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException {
            HttpResponse response;
            try {
                HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
                connection.setRequestMethod(method.name());
                headers.forEach(connection::setRequestProperty);
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    response = new HttpResponse(status, in == null ? new byte[0] : in.readAllBytes());
                }
            } catch (IOException | IllegalArgumentException ex) {
                throw new ResponseException(String.format("%s %s failed: %s", method, url, ex), ex);
            }
            return response.getStatusCode() == 401 ? handler.credentialsRequired(response) : handler.handle(response);
        }
    }

    private static class HttpResponse implements Response {

        private final int status;
        private final byte[] body;

        private HttpResponse(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public String getResponseBodyAsString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getResponseBodyAsStream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public boolean isSuccessful() {
            return status >= 200 && status < 300;
        }
    }
}
