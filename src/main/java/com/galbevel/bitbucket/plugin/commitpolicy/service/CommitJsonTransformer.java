package com.galbevel.bitbucket.plugin.commitpolicy.service;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.Tag;

import java.util.Collection;

/**
 * Service to convert a pre-receive hook data into JSON understandable by the commit policy/
 * 
 */
public interface CommitJsonTransformer
{
    /**
     * Builds the JSON for a single branch change with no commits; the branch goes in the branches
     * list and the tags and commits lists are empty.
     */
    String toJson(Repository repository, Branch branch, RefChangeType refChangeType);

    /**
     * Same as the branch variant, but the tag goes in the tags list.
     */
    String toJson(Repository repository, Tag tag, RefChangeType refChangeType);
    
    /**
     * Convert the collection of ref changes into JSON string suitable for a commit policy.
     * 
     * @param refChanges
     * @return a String containing the JSON representation of the list of commits to verify, never {@code null}
     */
    String toJson(Repository repository, Collection<RefChange> refChanges);

    /**
     * Convert the pull request into JSON.
     * 
     * @param pullRequest
     * @return a String containing the JSON representation of the pull request, never {@code null}
     */
    String toJson(PullRequest pullRequest);
}
