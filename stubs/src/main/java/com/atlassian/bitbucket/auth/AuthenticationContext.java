// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

/**
 * Tells who the current user is.
 */
public interface AuthenticationContext {

    ApplicationUser getCurrentUser();
}
