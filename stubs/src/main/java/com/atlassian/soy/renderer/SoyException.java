// Stand-in for the soy renderer API type, written from the commit policy plugin's calls.
package com.atlassian.soy.renderer;

/**
 * Thrown when a template can't be found, compiled or written.
 */
@SuppressWarnings("serial")
public class SoyException extends RuntimeException {

    public SoyException(Throwable cause) {
        super(cause);
    }
}
