/*
 * Unchecked base for commit policy REST errors. The template gives its two subclasses fixed
 * messages and reports any other instance with its own message.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web.client.exception;

@SuppressWarnings("serial")
public class CommitPolicyRestException extends RuntimeException {
    public CommitPolicyRestException() {
        super();
    }

    public CommitPolicyRestException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommitPolicyRestException(String message) {
        super(message);
    }
}
