// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.content;

/**
 * A file that a commit changed.
 */
public interface Change {

    String getPath();

    ChangeType getType();
}
