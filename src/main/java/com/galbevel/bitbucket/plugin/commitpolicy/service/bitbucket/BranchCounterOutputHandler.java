/*
 * Counts the distinct names in a command's text output. process reads the whole stream, decodes it
 * as UTF-8, splits it into lines and cleans each line into a set entry. getOutput then reports the
 * size of that set. The set lives on the instance, so the count reflects everything process has
 * read so far, and repeated names count once.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.bitbucket;

import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.Watchdog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler responsible to count the branches
 * 
 */
public class BranchCounterOutputHandler implements CommandOutputHandler<Integer>
{
    private Set<String> branches;
    
    public BranchCounterOutputHandler()
    {
        branches = new HashSet<>();
    }
    
    @Override
    public void process(InputStream inputStream) throws ProcessException
    {
        try (ByteArrayOutputStream result = new ByteArrayOutputStream())
        {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1)
            {
                result.write(buffer, 0, length);
            }
            String lines = result.toString("UTF-8");
            // Output that is blank or holds only whitespace adds nothing, so getOutput reports 0.
            if (StringUtils.isNotBlank(lines))
            {
                // StringUtils.split drops empty tokens, so consecutive newlines yield no empty
                // entries.
                String[] splittedBranches = StringUtils.split(lines, "\n");
                for (String branch : splittedBranches)
                {
                    // strip removes spaces and asterisks from both ends, and trim then removes any
                    // remaining control characters such as a trailing carriage return. So "*
                    // main", "  main" and "main\r" all become "main" and count once.
                    branches.add(StringUtils.strip(branch, " *").trim());
                }
            }
        }
        catch (IOException e)
        {
            throw new ProcessException(e);
        }
    }

    @Override
    public void complete()
    {
    }

    @Override
    public void setWatchdog(Watchdog watchdog)
    {
    }

    @Override
    public Integer getOutput()
    {
        return branches.size();
    }

}
