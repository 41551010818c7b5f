// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.repository.Repository;

/**
 * Makes builders of git commands run in a repository.
 */
public interface GitCommandBuilderFactory {

    GitScmCommandBuilder builder(Repository repository);
}
