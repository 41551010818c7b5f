// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.scm.git.command.log;

import com.atlassian.bitbucket.scm.Command;
import com.atlassian.bitbucket.scm.CommandOutputHandler;

/**
 * Builds "git log".
 */
public interface GitLogBuilder {

    GitLogBuilder limit(int limit);

    <T> Command<T> build(CommandOutputHandler<T> handler);
}
