// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.scm;

/**
 * A command ready to run.
 */
public interface Command<T> {

    /**
     * @return the output handler's value
     * @throws CommandFailedException when the command fails
     */
    T call();
}
