// Stand-in for the applinks API type, written from the commit policy plugin's calls.
package com.atlassian.applinks.api;

/**
 * Lists the application links of the host.
 */
public interface ApplicationLinkService {

    Iterable<ApplicationLink> getApplicationLinks(Class<?> type);
}
