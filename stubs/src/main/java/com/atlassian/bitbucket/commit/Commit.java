// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.user.Person;

import java.util.Collection;

/**
 * A commit with its parents, author and message.
 */
public interface Commit extends MinimalCommit {

    String getDisplayId();

    Collection<MinimalCommit> getParents();

    Person getAuthor();

    String getMessage();
}
