// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.util;

/**
 * A link, such as a clone URL.
 */
public interface NamedLink {

    String getHref();
}
