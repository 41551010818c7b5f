// Stand-in for the applinks API type, written from the commit policy plugin's calls.
package com.atlassian.applinks.api;

import java.net.URI;

/**
 * A link to another application, such as a Jira.
 */
public interface ApplicationLink {

    ApplicationId getId();

    String getName();

    URI getDisplayUrl();

    /**
     * @return a factory of requests made as the current user, or null when the link offers none
     */
    ApplicationLinkRequestFactory createImpersonatingAuthenticatedRequestFactory();
}
