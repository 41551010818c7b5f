// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.setting.Settings;

/**
 * What a hook is given beside the request: its settings.
 */
public interface PreRepositoryHookContext {

    Settings getSettings();
}
