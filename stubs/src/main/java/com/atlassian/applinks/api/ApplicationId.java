// Stand-in for the applinks API type, written from the commit policy plugin's calls.
package com.atlassian.applinks.api;

/**
 * The id of an application link; get() and toString() both give it.
 */
public final class ApplicationId {

    private final String id;

    public ApplicationId(String id) {
        this.id = id;
    }

    public String get() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
