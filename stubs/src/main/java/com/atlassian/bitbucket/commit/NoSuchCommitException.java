// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.commit;

/**
 * Thrown when a commit is not in the repository.
 */
@SuppressWarnings("serial")
public class NoSuchCommitException extends RuntimeException {

    public NoSuchCommitException(String message) {
        super(message);
    }
}
