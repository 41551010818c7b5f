// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.content;

/**
 * How a commit changed a file.
 */
public enum ChangeType {
    ADD,
    COPY,
    DELETE,
    MODIFY,
    MOVE,
    UNKNOWN
}
