// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.user;

/**
 * A user of the host.
 */
public interface ApplicationUser {

    String getName();
}
