/*
 * Validates the hook settings form by requiring only a non-blank commit policy setting; parsing,
 * Jira links and the policy ID are checked later by verify. A failure while reading the setting is
 * logged and reported as a field error instead of propagating.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.component;

import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.setting.Settings;
import com.atlassian.bitbucket.setting.SettingsValidationErrors;
import com.atlassian.bitbucket.setting.SettingsValidator;
import com.galbevel.bitbucket.plugin.commitpolicy.service.VerificationSettingsHelper;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("unused")
public class CommitPolicyVerificationSettingsValidator implements SettingsValidator {

    private static Logger log = Logger.getLogger(CommitPolicyVerificationSettingsValidator.class);

    /**
     * Both outcomes attach their error to the same setting key, so the form shows it on the commit
     * policy field. A non-blank value that later fails to parse still passes here and only
     * surfaces as an ERROR result at verification time.
     */
    public void validate(@Nonnull Settings settings, @Nonnull SettingsValidationErrors errors, @Nonnull Scope scope) {
        try {
            String commitPolicySettingRaw = VerificationSettingsHelper.getCommitPolicySettingRaw(settings);
            if (StringUtils.isBlank(commitPolicySettingRaw)) {
                errors.addFieldError(VerificationSettingsHelper.COMMIT_POLICY_SETTING_KEY, "Non-blank commit policy ID must be provided.");
            }
        } catch (Exception e) {
            log.error("Failed to load commit policy settings", e);
            errors.addFieldError(VerificationSettingsHelper.COMMIT_POLICY_SETTING_KEY, "Valid commit policy ID must be provided.");
        }
    }
}
