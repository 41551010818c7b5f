/*
 * Marker for a 404 from the Jira commit policy endpoint.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web.client.exception;

@SuppressWarnings("serial")
public class CommitPolicyPluginNotInstalledException extends CommitPolicyRestException { }
