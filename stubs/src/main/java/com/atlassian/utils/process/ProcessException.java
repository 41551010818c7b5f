// Stand-in for the process utilities type, written from the commit policy plugin's calls.
package com.atlassian.utils.process;

/**
 * Thrown when a process's output can't be handled.
 */
@SuppressWarnings("serial")
public class ProcessException extends Exception {

    public ProcessException(Throwable cause) {
        super(cause);
    }
}
