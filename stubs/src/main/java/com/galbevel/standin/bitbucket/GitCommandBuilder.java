// Stand-in for Bitbucket's git command builders: runs "git <command> <arguments>" in a repository and streams
// the output to the handler.
package com.galbevel.standin.bitbucket;

import com.atlassian.bitbucket.scm.Command;
import com.atlassian.bitbucket.scm.CommandFailedException;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.scm.git.command.log.GitLogBuilder;
import com.atlassian.utils.process.ProcessException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A git command in a repository. During a push, git runs in the push's quarantine, so the pushed objects are
 * visible, unless withQuarantine(null) leaves the quarantine out.
 */
public class GitCommandBuilder implements GitScmCommandBuilder, GitLogBuilder {

    private static final String[] QUARANTINE_VARIABLES = {"GIT_QUARANTINE_PATH", "GIT_OBJECT_DIRECTORY", "GIT_ALTERNATE_OBJECT_DIRECTORIES"};

    private final File directory;
    private final List<String> arguments = new ArrayList<>();
    private boolean quarantined = true;

    public GitCommandBuilder(File directory) {
        this.directory = directory;
        arguments.add("git");
    }

    @Override
    public GitCommandBuilder command(String command) {
        arguments.add(command);
        return this;
    }

    @Override
    public GitCommandBuilder argument(String argument) {
        arguments.add(argument);
        return this;
    }

    @Override
    public GitLogBuilder log() {
        return command("log");
    }

    @Override
    public GitCommandBuilder limit(int limit) {
        return argument("--max-count=" + limit);
    }

    /**
     * @param quarantined true to run in the push's quarantine, the default; null or false to leave it out
     */
    public GitCommandBuilder withQuarantine(Boolean quarantined) {
        this.quarantined = Boolean.TRUE.equals(quarantined);
        return this;
    }

    @Override
    public <T> Command<T> build(CommandOutputHandler<T> handler) {
        return () -> run(handler);
    }

    /**
     * Runs the command and returns its whole output as a string.
     */
    public String call() {
        return run(new CommandOutputHandler<String>() {
            private String output;

            @Override
            public void process(InputStream in) throws ProcessException {
                try {
                    output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    throw new ProcessException(ex);
                }
            }

            @Override
            public void complete() {
            }

            @Override
            public void setWatchdog(com.atlassian.utils.process.Watchdog watchdog) {
            }

            @Override
            public String getOutput() {
                return output;
            }
        });
    }

    private <T> T run(CommandOutputHandler<T> handler) {
        ProcessBuilder processBuilder = new ProcessBuilder(arguments).directory(directory);
        if (!quarantined) {
            Map<String, String> environment = processBuilder.environment();
            for (String variable : QUARANTINE_VARIABLES) {
                environment.remove(variable);
            }
        }
        try {
            Process process = processBuilder.start();
            process.getOutputStream().close();
            // The handler never gets a watchdog and the process runs with no timeout in this stub,
            // unlike Bitbucket, which hands the handler a watchdog and stops commands that run
            // past their timeouts.
            handler.process(process.getInputStream());
            String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0) {
                throw new CommandFailedException(String.format("%s failed in %s: %s", String.join(" ", arguments), directory, errors));
            }
            handler.complete();
            return handler.getOutput();
        } catch (IOException | ProcessException ex) {
            throw new CommandFailedException(String.format("%s failed in %s: %s", String.join(" ", arguments), directory, ex));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new CommandFailedException(String.format("%s interrupted", String.join(" ", arguments)));
        }
    }
}
