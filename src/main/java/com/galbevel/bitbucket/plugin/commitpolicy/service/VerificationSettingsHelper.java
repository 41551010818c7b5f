package com.galbevel.bitbucket.plugin.commitpolicy.service;

import com.atlassian.bitbucket.setting.Settings;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper to parse settings related to a Commit Policy verification.
 */
public class VerificationSettingsHelper
{
    /**
     * The id of the setting containing the customID to be looked up against the Commit Policy plugin in JIRA.
     */
    public static final String COMMIT_POLICY_SETTING_KEY = "commit-policy-id";
    
    private static final String COMMIT_POLICY_SETTING_SEPARATOR = "#";
    
    public static String getCommitPolicySettingRaw(Settings settings)
    {
        // The value may be any object in the settings map, so it is read with toString rather than
        // cast to String.
        Object commitPolicyIdObject = settings.asMap().get(COMMIT_POLICY_SETTING_KEY);

        return commitPolicyIdObject != null ? commitPolicyIdObject.toString() : null;
    }
    
    /**
     * Parse the raw commit policy setting, optionally prefixed with an application link id and
     * COMMIT_POLICY_SETTING_SEPARATOR.
     * 
     * @return a parsed Commit Policy setting, never {@code null}
     * @throws HookSettingsException
     *             when the value found could not be parsed
     */
    public static CommitPolicySettings parseCommitPolicySetting(String commitPolicySettingRaw)
            throws HookSettingsException
    {
        String applicationLinkId = null;
        String commitPolicyIdString = null;
        // Only the first separator splits the value: "abc#12" gives link id "abc" and policy id
        // 12, and "a#b#3" gives id string "b#3", which then fails to parse.
        if (commitPolicySettingRaw.contains(COMMIT_POLICY_SETTING_SEPARATOR))
        {
            applicationLinkId = StringUtils.substringBefore(commitPolicySettingRaw, COMMIT_POLICY_SETTING_SEPARATOR);
            commitPolicyIdString = StringUtils.substringAfter(commitPolicySettingRaw, COMMIT_POLICY_SETTING_SEPARATOR);
        }
        else
        {
            // Without a separator the application link id stays null, and the whole value must be
            // the numeric policy id.
            commitPolicyIdString = commitPolicySettingRaw;
        }
        try
        {
            // A null raw value fails earlier, at contains, with a NullPointerException rather than
            // this exception; "#" alone leaves an empty id string, which throws
            // NumberFormatException here.
            int commitPolicyId = Integer.parseInt(commitPolicyIdString);
            return new CommitPolicySettings(applicationLinkId, commitPolicyId);
        }
        catch (NumberFormatException ex)
        {
            throw new HookSettingsException(ex);
        }
    }

    /**
     * Exception thrown when hook settings could not be parsed.
     */
    public static class HookSettingsException extends Exception
    {
        public HookSettingsException(Throwable ex)
        {
            super(ex);
        }
    }

    /**
     * Parsed hook setting. A null applicationLinkId means the value had no link prefix.
     */
    public static class CommitPolicySettings
    {
        private final String applicationLinkId;
        private final int commitPolicyId;

        public CommitPolicySettings(String applicationLinkId, int commitPolicyId)
        {
            this.applicationLinkId = applicationLinkId;
            this.commitPolicyId = commitPolicyId;
        }

        /**
         * @return the applicationLinkId
         */
        public String getApplicationLinkId()
        {
            return applicationLinkId;
        }

        /**
         * @return the commitPolicyId
         */
        public int getCommitPolicyId()
        {
            return commitPolicyId;
        }
    }

}
