// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

/**
 * The types of refs.
 */
public enum StandardRefType {
    BRANCH,
    TAG
}
