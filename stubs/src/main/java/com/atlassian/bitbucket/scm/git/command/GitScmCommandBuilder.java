// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.scm.Command;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.command.log.GitLogBuilder;

/**
 * Builds "git <command> <arguments>".
 */
public interface GitScmCommandBuilder {

    GitScmCommandBuilder command(String command);

    GitScmCommandBuilder argument(String argument);

    GitLogBuilder log();

    <T> Command<T> build(CommandOutputHandler<T> handler);
}
