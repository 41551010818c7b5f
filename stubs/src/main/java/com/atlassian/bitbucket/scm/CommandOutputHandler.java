// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.scm;

import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.Watchdog;

import java.io.InputStream;

/**
 * Reads the output of a command and makes a value of it.
 */
public interface CommandOutputHandler<T> {

    void process(InputStream output) throws ProcessException;

    void complete() throws ProcessException;

    void setWatchdog(Watchdog watchdog);

    T getOutput();
}
