// Stand-in for the applinks API type, written from the commit policy plugin's calls.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

/**
 * Creates requests to the linked application; url is relative to the link's URL.
 */
public interface ApplicationLinkRequestFactory {

    ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException;
}
