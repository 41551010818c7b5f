// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.user;

/**
 * The author of a commit.
 */
public interface Person {

    String getName();

    String getEmailAddress();
}
