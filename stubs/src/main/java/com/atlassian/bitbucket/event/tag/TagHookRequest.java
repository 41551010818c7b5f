// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.event.tag;

import com.atlassian.bitbucket.hook.repository.AbstractRepositoryHookRequest;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.Tag;

import java.util.Collections;

/**
 * A tag created or deleted in the web UI.
 */
public class TagHookRequest extends AbstractRepositoryHookRequest {

    private final Tag tag;

    public TagHookRequest(Repository repository, Tag tag, RefChange refChange) {
        super(repository, Collections.singletonList(refChange), null);
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }
}
