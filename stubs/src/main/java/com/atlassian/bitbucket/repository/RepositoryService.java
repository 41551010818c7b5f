// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.NamedLink;

import java.util.Set;

/**
 * Reads repositories.
 */
public interface RepositoryService {

    Set<NamedLink> getCloneLinks(RepositoryCloneLinksRequest request);
}
