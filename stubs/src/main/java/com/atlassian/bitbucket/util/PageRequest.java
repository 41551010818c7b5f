// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.util;

/**
 * Asks for a page: its start and its size limit.
 */
public interface PageRequest {

    int getStart();

    int getLimit();
}
