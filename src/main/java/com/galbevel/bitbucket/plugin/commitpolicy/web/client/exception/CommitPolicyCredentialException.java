/*
 * Marker for missing credentials or a rejected Jira call.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.web.client.exception;

@SuppressWarnings("serial")
public class CommitPolicyCredentialException extends CommitPolicyRestException { }
