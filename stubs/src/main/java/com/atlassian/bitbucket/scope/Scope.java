// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.scope;

/**
 * Where settings apply: a project or a repository.
 */
public interface Scope {
}
