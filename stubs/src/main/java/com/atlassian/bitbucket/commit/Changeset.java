// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.util.Page;

/**
 * The changes a commit made against its first parent.
 */
public interface Changeset {

    Commit getToCommit();

    Page<Change> getChanges();
}
