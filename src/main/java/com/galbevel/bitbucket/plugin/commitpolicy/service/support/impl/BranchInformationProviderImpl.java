package com.galbevel.bitbucket.plugin.commitpolicy.service.support.impl;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.NoSuchCommitException;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.galbevel.bitbucket.plugin.commitpolicy.service.bitbucket.LastLineOutputHandler;
import com.galbevel.bitbucket.plugin.commitpolicy.service.support.BranchInformationProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class BranchInformationProviderImpl implements BranchInformationProvider {

    private static Logger log = Logger.getLogger(BranchInformationProviderImpl.class);

    @ComponentImport
    private GitCommandBuilderFactory gitCommandBuilderFactory;

    public BranchInformationProviderImpl(GitCommandBuilderFactory gitCommandBuilderFactory) {
        this.gitCommandBuilderFactory = gitCommandBuilderFactory;
    }

    /**
     * Tries to perform a git show on the commit id inside repo, returns true if this commit hash is found as
     * a valid object.
     *
     * @param repository The repository in which the commit hash must be found
     * @param commit The commit object
     * @return True if enough information is found to mark the commit as "existing", false otherwise
     */
    @Override
    public boolean isCommitAlreadyExistingOnAtLeastOneBranch(Repository repository, Commit commit) {
        // A fresh builder per call, so the reflective quarantine change only affects this one
        // command.
        GitScmCommandBuilder gitCommandBuilder = gitCommandBuilderFactory.builder(repository);
        try {
            // Reset the builder's quarantine setting via reflection before running the command
            breakOutOfQuarantine(gitCommandBuilder);
            // The output is ignored; only whether the command completes matters.
            gitCommandBuilder
                    .command("show")
                    .argument(commit.getId())
                    .build(new LastLineOutputHandler())
                    .call();
            return true; // no error => valid => existing
        } catch (NoSuchCommitException noSuchCommit) {
            // Ref not found

        } catch (Throwable e1) {
            // Unforeseen error, fall back to false
            log.debug("Could not determine if commit was existing in the repo or not, falling back to 'not existing'",
                    e1);
        }

        // Reached both for an unknown commit and for any other failure, so false can also mean the
        // check failed.
        return false;
    }

    /**
     * Invokes the builder's withQuarantine method with a null argument before the command is
     * built.
     */
    private void breakOutOfQuarantine(GitScmCommandBuilder gitCommandBuilder) throws IllegalAccessException,
            InvocationTargetException {
        // Throws IllegalStateException when the builder class has no such method; the caller's
        // catch turns that into false.
        Method withQuarantine = findWithQuarantineMethod(gitCommandBuilder);
        withQuarantine.setAccessible(true);
        // The array wrapper passes a single null argument instead of a null argument array.
        withQuarantine.invoke(gitCommandBuilder, new Object[] { null });
    }

    /**
     * Matches on the method's string form and takes the first match among the declared methods of
     * the concrete builder class only, so inherited methods are not searched.
     */
    private Method findWithQuarantineMethod(GitScmCommandBuilder gitCommandBuilder) {
        Method withQuarantine = null;
        for (Method method : gitCommandBuilder.getClass().getDeclaredMethods()) {
            if (method.toString().contains("withQuarantine")) {
                withQuarantine = method;
                break;
            }
        }

        if (null == withQuarantine) {
            throw new IllegalStateException("withQuarantine method not found");
        }

        return withQuarantine;
    }
}
