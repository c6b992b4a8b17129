/*
 * Gates the NPS acknowledgement web resource: shouldDisplay looks up the requesting user through
 * UserManager and loads only for a system administrator while NpsStatus reports analytics on and
 * NPS not yet acknowledged.
 */
package com.atlassian.nps.plugin.condition;

import com.atlassian.nps.plugin.status.NpsStatus;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.util.Map;

/**
 * System administrators are asked to acknowledge NPS once analytics is on and NPS has not been acknowledged yet.
 */
public class AcknowledgementCondition implements Condition {
    private final UserManager userManager;
    private final NpsStatus npsStatus;

    public AcknowledgementCondition(UserManager userManager, NpsStatus npsStatus) {
        this.userManager = userManager;
        this.npsStatus = npsStatus;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        final UserKey userKey = userManager.getRemoteUserKey();
        // The null check runs first so isSystemAdmin never sees an anonymous request, and
        // non-administrators skip the settings reads.
        return userKey != null && userManager.isSystemAdmin(userKey)
                && npsStatus.isAnalyticsOn() && !npsStatus.isNpsAcknowledged();
    }
}
