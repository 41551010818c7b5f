// Stand-in for the applinks API type, written from the commit policy plugin's calls.
package com.atlassian.applinks.api;

/**
 * Thrown when a request can't be made without the user's credentials.
 */
@SuppressWarnings("serial")
public class CredentialsRequiredException extends Exception {

    public CredentialsRequiredException(String message) {
        super(message);
    }
}
