// Stand-in for the SAL API type, written from the commit policy plugin's calls.
package com.atlassian.sal.api.net;

/**
 * Thrown when a request could not be sent or its answer not read.
 */
@SuppressWarnings("serial")
public class ResponseException extends Exception {

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
