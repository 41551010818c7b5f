// Stand-in for the applinks API type, written from the commit policy plugin's calls.
package com.atlassian.applinks.api.application.jira;

/**
 * The type of application links to Jira.
 */
public interface JiraApplicationType {
}
