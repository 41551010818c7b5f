/*
 * Builds the JSON payload for a commit policy check from a single branch or tag event, a set of
 * pushed ref changes, or a pull request. Each toJson method fills lists of tag updates, branch
 * updates and commit descriptions. buildChangesetMap then wraps those lists with fixed "vcs" and
 * "hookScriptVersion" fields and the repository's first clone link. mapToJson serializes the
 * result with Gson. Commits and their file changes come from CommitInformationProvider as a map
 * from each commit to its list of changes. LinkedHashMap keeps the key order of every object
 * stable in the output.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service.impl;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.content.ChangeType;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryCloneLinksRequest;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.atlassian.bitbucket.repository.Tag;
import com.atlassian.bitbucket.util.NamedLink;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galbevel.bitbucket.plugin.commitpolicy.service.CommitJsonTransformer;
import com.galbevel.bitbucket.plugin.commitpolicy.service.support.CommitInformationProvider;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Use pre-receive hook's data to create a JSON understood by the commit policy verification
 */
@Component
public class CommitJsonTransformerImpl implements CommitJsonTransformer
{
    private static Logger log = Logger.getLogger(CommitJsonTransformerImpl.class);

    /**
     * Version of the hook script format sent in the JSON
     */
    private static final String HOOK_VERSION = "3.0.0";

    private static final String BRANCH_REF_PREFIX = "refs/heads/";

    private static final String TAG_REF_PREFIX = "refs/tags/";

    /**
     * These lowercase codes are written by the event-based toJson methods and for file changes.
     * The collection-based toJson writes the literals "A" and "D" for created and deleted refs
     * instead.
     */
    private static final String ACTION_ADDED = "a";

    private static final String ACTION_MODIFIED = "m";

    private static final String ACTION_DELETED = "d";

    private static final String ACTION_UNKNOWN = "?";

    @ComponentImport
    private RepositoryService repositoryService;

    private CommitInformationProvider commitProvider;

    @Inject
    public CommitJsonTransformerImpl(RepositoryService repositoryService, CommitInformationProvider commitProvider)
    {
        this.repositoryService = repositoryService;
        this.commitProvider = commitProvider;
    }

    @Override
    public String toJson(Repository repository, Branch branch, RefChangeType refChangeType)
    {
        // A branch event yields one entry in "branches" and empty "tags" and "commits" lists. For
        // example, DELETE on display id "feature" gives {"name":"feature","action":"d"}.
        Map<String, Object> changesetMap =
                buildChangesetMap(repository, Collections.emptyList(), Collections.singletonList(createRefUpdate(
                    branch.getDisplayId(), changeTypeToActionCode(refChangeType))), Collections.emptyList());

        return mapToJson(changesetMap);
    }

    @Override
    public String toJson(Repository repository, Tag tag, RefChangeType refChangeType)
    {
        // Same shape as the branch event, except that the single entry goes into the "tags" list.
        Map<String, Object> changesetMap =
                buildChangesetMap(repository, Collections.singletonList(createRefUpdate(tag.getDisplayId(),
                    changeTypeToActionCode(refChangeType))), Collections.emptyList(), Collections.emptyList());

        return mapToJson(changesetMap);
    }

    @Override
    public String toJson(Repository repository, Collection<RefChange> refChanges)
    {
        List<Map<String, Object>> tagMaps = new LinkedList<>(); // list of created/deleted tags
        List<Map<String, Object>> branchMaps = new LinkedList<>(); // list of created/deleted branches
        List<Map<String, Object>> commitMaps = new LinkedList<>(); // list of commits between the refs
                                                                   // fromHash/toHash

        // Build the maps used to generate the JSON returned by the method using the RefChange informations
        for (RefChange refChange : refChanges)
        {
            // The provider is queried for every ref change, including deleted refs and tags whose
            // commits are then not used.
            Map<Commit, List<Change>> changes = commitProvider.getOrderedCommitChangeMap(repository, refChange);

            String refName = refChange.getRef().getId();

            log.debug(String.format("%d commits found", changes.keySet().size()));

            // isEmptyRef treats a hash made only of zeros as "no commit". On the from side this
            // means the ref was created; on the to side, that it was deleted.
            boolean isNewRef = isEmptyRef(refChange.getFromHash());
            boolean isDeletedRef = isEmptyRef(refChange.getToHash());
            boolean isTag = refChange.getRef().getType().equals(StandardRefType.TAG);

            // Depending on the type of reference change (branch vs tag) we deal with a different sub-list
            List<Map<String, Object>> branchOrTagList = isTag ? tagMaps : branchMaps;

            // A deleted ref contributes only a "D" entry. A created ref gets an "A" entry, while
            // an updated ref gets no ref entry at all. In both of those cases a branch still
            // contributes its commits.
            if (isDeletedRef)
            {
                branchOrTagList.add(createRefUpdate(refName, "D"));
            }
            else
            {
                if (isNewRef)
                {
                    branchOrTagList.add(createRefUpdate(refName, "A"));
                }
                // In case this is a real branch, we also get the new commits
                if (!isTag)
                {
                    // A push stays inside one repository, so isExisting is looked up for every
                    // commit here.
                    addCommits(commitMaps, changes, repository, refName, false);
                }
                else
                {
                    log.debug(String.format("Ref %s is a tag, no need to collect commits for tags", refName));
                }
            }
        }

        // The lists are passed even when empty, so the JSON always carries "tags", "branches" and
        // "commits" keys.
        Map<String, Object> changesetMap = buildChangesetMap(repository, tagMaps, branchMaps, commitMaps);

        return mapToJson(changesetMap);
    }

    @Override
    public String toJson(PullRequest pullRequest)
    {
        PullRequestRef fromRef = pullRequest.getFromRef();
        PullRequestRef toRef = pullRequest.getToRef();

        List<Map<String, Object>> commitMaps = new LinkedList<>();

        // All pull request commits are attributed to the target ref and the target repository.
        Map<Commit, List<Change>> commitChangeMapsInPullRequest = commitProvider.getOrderedCommitChangeMap(pullRequest);

        // When source and target repositories differ, addCommits marks every commit as not
        // existing instead of querying the target repository.
        boolean pullRequestBetweenRepos = !fromRef.getRepository().equals(toRef.getRepository());

        addCommits(commitMaps, commitChangeMapsInPullRequest, toRef.getRepository(), toRef.getId(),
            pullRequestBetweenRepos);

        Map<String, Object> changesetMap =
                buildChangesetMap(toRef.getRepository(), Collections.emptyList(), Collections.emptyList(), commitMaps);

        return mapToJson(changesetMap);
    }

    /**
     * Build the changeset map combining the information related to the different components
     * 
     * @param repository
     * @param tagMaps
     * @param branchMaps
     * @param commitMaps
     * @return the populated changeset map
     */
    private Map<String, Object> buildChangesetMap(Repository repository, List<Map<String, Object>> tagMaps,
        List<Map<String, Object>> branchMaps, List<Map<String, Object>> commitMaps)
    {
        Map<String, Object> changesetMap = new LinkedHashMap<>();
        changesetMap.put("vcs", "git");
        changesetMap.put("hookScriptVersion", HOOK_VERSION);
        // "repositoryId" holds a clone URL, not a numeric id, and is empty when the repository has
        // no clone links.
        changesetMap.put("repositoryId", getRepositoryUrl(repository));
        changesetMap.put("tags", tagMaps);
        changesetMap.put("branches", branchMaps);
        changesetMap.put("commits", commitMaps);

        return changesetMap;
    }

    private String getRepositoryUrl(Repository repository)
    {
        RepositoryCloneLinksRequest cloneLinksRequest = new RepositoryCloneLinksRequest.Builder().repository(repository).build();
        Deque<NamedLink> cloneLinks = new ArrayDeque<>(repositoryService.getCloneLinks(cloneLinksRequest));
        // The first link in the order the service returned them is used.
        return cloneLinks.isEmpty() ? "" : cloneLinks.getFirst().getHref();
    }

    private static boolean isEmptyRef(String hash)
    {
        // matches needs the whole string to be zeros, so "000" counts as empty and "0a0" does not.
        return hash.matches("^0+$");
    }

    private static String mapUserName(Commit commit)
    {
        // Produces "name <address>" from the commit author.
        return String.format("%s <%s>", commit.getAuthor().getName(), commit.getAuthor().getEmailAddress());
    }

    private static Map<String, Object> createRefUpdate(String name, String action)
    {
        Map<String, Object> descriptorMap = new LinkedHashMap<>();
        // Full refs are shortened, so "refs/heads/main" appears as "main". Display ids without a
        // prefix pass through unchanged.
        descriptorMap.put("name", normalizeRefName(name));
        descriptorMap.put("action", action);

        return descriptorMap;
    }

    private static Map<String, String> createPathUpdate(Change change)
    {
        Map<String, String> fileMap = new LinkedHashMap<>();
        fileMap.put("path", change.getPath().toString());
        fileMap.put("action", changeTypeToActionCode(change.getType()));

        return fileMap;
    }

    private void addCommits(List<Map<String, Object>> commitMaps, Map<Commit, List<Change>> changes,
        Repository repository, String rawBranchName, boolean pullRequestBetweenRepos)
    {
        log.debug(String.format("Adding %d commits with target branch <%s>", changes.keySet().size(), rawBranchName));

        for (Commit commit : changes.keySet())
        {
            boolean commitExisting =
                    !pullRequestBetweenRepos && commitProvider.isCommitExisting(repository, commit);

            Map<String, Object> commitMap = new LinkedHashMap<>();
            commitMap.put("id", commit.getDisplayId());
            // Every commit added in one call gets the same branch name, the pushed or target ref.
            commitMap.put("branch", normalizeRefName(rawBranchName));
            // A commit with more than one parent is flagged as a merge.
            commitMap.put("isMerge", commit.getParents().size() > 1);
            commitMap.put("isExisting", commitExisting);
            commitMap.put("userName", mapUserName(commit));
            commitMap.put("message", commit.getMessage());

            List<Map<String, String>> files = new LinkedList<>();
            // Files are listed in the order of the provider's change list for that commit.
            for (Change change : changes.get(commit))
            {
                files.add(createPathUpdate(change));
            }

            commitMap.put("files", files);

            commitMaps.add(commitMap);
        }
    }

    private static String changeTypeToActionCode(ChangeType type)
    {
        switch (type)
        {
            case ADD:
                return ACTION_ADDED;

            // Copies and moves are reported as modifications ("m") of the change's path.
            case COPY:
            case MOVE:
            case MODIFY:
                return ACTION_MODIFIED;

            case DELETE:
                return ACTION_DELETED;

            // Any other change type becomes "?".
            default:
                return ACTION_UNKNOWN;
        }
    }

    private static String changeTypeToActionCode(RefChangeType type)
    {
        switch (type)
        {
            case ADD:
                return ACTION_ADDED;

            case UPDATE:
                return ACTION_MODIFIED;

            case DELETE:
                return ACTION_DELETED;

            // Any other ref change type becomes "?".
            default:
                return ACTION_UNKNOWN;
        }
    }

    /**
     * Normalize the given ref name, stripping the prefix {@code refs/heads/} or {@code refs/tags/}.
     * 
     * @param ref
     *            complete ref name
     * @return cleaner ref name
     */
    private static String normalizeRefName(String ref)
    {
        // At most one prefix is removed, once. So "refs/tags/v1" becomes "v1", while
        // "refs/remotes/x/y" is left as it is.
        if (ref.startsWith(BRANCH_REF_PREFIX))
        {
            ref = StringUtils.substringAfter(ref, BRANCH_REF_PREFIX);
        }
        else if (ref.startsWith(TAG_REF_PREFIX))
        {
            ref = StringUtils.substringAfter(ref, TAG_REF_PREFIX);
        }
        return ref;
    }

    private static String mapToJson(Map<String, Object> map)
    {
        // Output is pretty-printed only while debug logging is on, so the JSON text differs by log
        // level even though its content does not.
        Gson gson = !log.isDebugEnabled() ? new Gson() : new GsonBuilder().setPrettyPrinting().create();

        return gson.toJson(map);
    }
}
