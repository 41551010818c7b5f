// Stand-in for the SAL API type, written from the commit policy plugin's calls.
package com.atlassian.sal.api.net;

import java.io.InputStream;

/**
 * An HTTP answer; its body may be read as a string and then again as a stream.
 */
public interface Response {

    int getStatusCode();

    String getResponseBodyAsString() throws ResponseException;

    InputStream getResponseBodyAsStream() throws ResponseException;

    boolean isSuccessful();
}
