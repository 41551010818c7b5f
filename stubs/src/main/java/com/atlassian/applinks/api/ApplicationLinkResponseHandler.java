// Stand-in for the applinks API type, written from the commit policy plugin's calls.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

/**
 * Receives the answer of an application link request.
 */
public interface ApplicationLinkResponseHandler<R> {

    R handle(Response response) throws ResponseException;

    R credentialsRequired(Response response) throws ResponseException;
}
