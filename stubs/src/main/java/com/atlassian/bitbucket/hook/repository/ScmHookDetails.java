// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

import java.io.PrintWriter;

/**
 * The SCM client of a push; what is written to out() is shown in its console.
 */
public interface ScmHookDetails {

    PrintWriter out();
}
