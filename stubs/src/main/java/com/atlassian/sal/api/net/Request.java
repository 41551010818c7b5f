// Stand-in for the SAL API type, written from the commit policy plugin's calls.
package com.atlassian.sal.api.net;

/**
 * An HTTP request; only its methods are used.
 */
public interface Request {

    enum MethodType {
        GET,
        POST,
        PUT
    }
}
