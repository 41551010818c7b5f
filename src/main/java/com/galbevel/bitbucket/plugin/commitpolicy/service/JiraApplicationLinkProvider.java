package com.galbevel.bitbucket.plugin.commitpolicy.service;

import com.atlassian.applinks.api.ApplicationLink;

import java.util.List;

/**
 * Service to retrieve the application link's to the Jira instances
 * 
 */
public interface JiraApplicationLinkProvider
{
    /**
     * Get all application links to Jira applications
     * 
     * @return all Jira application links
     */
    List<ApplicationLink> getLinks();

    /**
     * Get the application link for the given id
     * 
     * @param id
     *            of the application link
     * @return application link or {@code null} when not found
     */
    ApplicationLink getLinkById(String id);


    /**
     * @return the default application link to use if none is configured.
     */
    ApplicationLink getDefaultAppLink();
}
