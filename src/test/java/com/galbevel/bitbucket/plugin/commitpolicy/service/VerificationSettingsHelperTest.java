/*
 * Tests parseCommitPolicySetting: a setting is an optional application link id, then "#", then the
 * numeric policy id; "a#b#3" is refused with HookSettingsException.
 */
package com.galbevel.bitbucket.plugin.commitpolicy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VerificationSettingsHelperTest {

    @Test
    public void parsesAnOptionalApplicationLinkIdBeforeThePolicyId() throws Exception {
        // The link id may hold a dash; only the part after "#" becomes the policy id 12.
        VerificationSettingsHelper.CommitPolicySettings withLink = VerificationSettingsHelper.parseCommitPolicySetting("jira-2#12");
        assertEquals("jira-2", withLink.getApplicationLinkId());
        assertEquals(12, withLink.getCommitPolicyId());

        VerificationSettingsHelper.CommitPolicySettings plain = VerificationSettingsHelper.parseCommitPolicySetting("7");
        // With no "#", the link id is null, not an empty string.
        assertNull(plain.getApplicationLinkId());
        assertEquals(7, plain.getCommitPolicyId());
    }

    @Test(expected = VerificationSettingsHelper.HookSettingsException.class)
    public void refusesAValueThatDoesNotParse() throws Exception {
        VerificationSettingsHelper.parseCommitPolicySetting("a#b#3");
    }
}
