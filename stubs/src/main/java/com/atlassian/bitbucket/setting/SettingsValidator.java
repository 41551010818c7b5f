// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.setting;

import com.atlassian.bitbucket.scope.Scope;

/**
 * Checks the settings of a hook before they are saved.
 */
public interface SettingsValidator {

    void validate(Settings settings, SettingsValidationErrors errors, Scope scope);
}
