/*
 * Keeps the last non-blank line of a command's output. process buffers the whole stream, decodes
 * it as UTF-8 and walks its lines in order, overwriting lastLine with each non-blank, trimmed
 * line. getOutput returns an empty Option when no such line was seen.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.bitbucket;

import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.fugue.Option;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.Watchdog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler keeping the last non-blank line of the command output
 */
public class LastLineOutputHandler implements CommandOutputHandler<Option<String>>
{
    private String lastLine;

    public LastLineOutputHandler()
    {
        lastLine = null;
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
            // Empty output gives an empty array here, so the loop does not run and lastLine stays
            // null.
            String[] lines = StringUtils.split(result.toString("UTF-8"), "\n");
            for (String line : lines)
            {
                if (StringUtils.isNotBlank(line))
                {
                    // For output "abc\n  def  \n \n" the result is "def", because the final
                    // whitespace-only line is skipped.
                    lastLine = line.trim();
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
    public Option<String> getOutput()
    {
        // Option.option turns a null lastLine into an empty Option instead of wrapping null.
        return Option.option(lastLine);
    }

}
