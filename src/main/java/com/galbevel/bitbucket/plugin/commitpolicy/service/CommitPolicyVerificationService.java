package com.galbevel.bitbucket.plugin.commitpolicy.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.galbevel.bitbucket.plugin.commitpolicy.model.CommitPolicyVerificationResult;

/**
 * Sends commit JSON to a commit policy over an application link and maps the reply to a result;
 * transport failures come back as ERROR results rather than exceptions.
 */
public interface CommitPolicyVerificationService
{

    /**
     * This method returns the result of the verification of the given commits in JSON format against a commit policy
     * using the appLink provided.
     * 
     * @param appLink
     *            The application link to talk to the commit policy
     * @param commitPolicyId
     *            The id of the commit policy to check the verification against
     * @param commitAsJson
     *            The list of the commits to be checked against the commit policy
     * @return The result of the verification (error/success)
     */
    CommitPolicyVerificationResult verify(ApplicationLink appLink, int commitPolicyId, String commitAsJson);

}
