// Stand-in for the Bitbucket API type, written from the commit policy plugin's calls.
package com.atlassian.bitbucket.setting;

/**
 * Collects the errors of a settings form.
 */
public interface SettingsValidationErrors {

    void addFieldError(String fieldName, String message);
}
