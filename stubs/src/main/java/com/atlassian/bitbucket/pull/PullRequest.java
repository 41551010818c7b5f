// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.pull;

/**
 * A pull request from one ref to another.
 */
public interface PullRequest {

    long getId();

    PullRequestRef getFromRef();

    PullRequestRef getToRef();
}
