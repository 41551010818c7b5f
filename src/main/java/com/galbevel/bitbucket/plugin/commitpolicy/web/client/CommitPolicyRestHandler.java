/*
 * Callback pair that turns a SAL response or an error into the caller's result.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web.client;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public interface CommitPolicyRestHandler<T> {
    T success(Response response) throws ResponseException;

    T failure(Throwable e, String message);
}
