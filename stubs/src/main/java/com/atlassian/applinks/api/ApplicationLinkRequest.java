// Stand-in for the applinks API type, written from the commit policy plugin's calls.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

/**
 * A request to the linked application, sent by execute.
 */
public interface ApplicationLinkRequest {

    ApplicationLinkRequest setRequestBody(String requestBody);

    ApplicationLinkRequest addHeader(String name, String value);

    <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException;
}
