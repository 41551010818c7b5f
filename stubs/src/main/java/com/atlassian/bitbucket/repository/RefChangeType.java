// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

/**
 * How a ref changes.
 */
public enum RefChangeType {
    ADD,
    DELETE,
    UPDATE
}
