/*
 * Gates the NPS survey web resource on every check in shouldDisplay, joined by short-circuit and,
 * so the first failing check ends the evaluation and later ones are not consulted. User data comes
 * from UserHelper, plugin and site state from PluginAccessor, DarkFeatureManager,
 * AnonymousAccessService and NpsStatus, and the time from the injected Clock so tests can fix it.
 */
package com.atlassian.nps.plugin.condition;

import com.atlassian.nps.plugin.status.NpsStatus;
import com.atlassian.nps.plugin.utils.Clock;
import com.atlassian.nps.plugin.utils.UserHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.permission.AnonymousAccessService;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The survey code loads for a logged-in user, only while analytics is enabled, acknowledged and uploading (its last
 * upload under two days old), NPS is enabled, the survey is not switched off by dark feature and anonymous access is
 * off.
 */
public class SurveyCondition implements Condition {
    static final String ANALYTICS_PLUGIN_KEY = "com.atlassian.analytics.analytics-client";
    static final String SURVEY_DISABLED_DARK_FEATURE = "atlassian.nps.survey.disabled";
    /**
     * Upload window: with the clock at 10 March 12:00 the cutoff is 8 March 12:00, so an upload
     * one day old passes and one from 8 March 11:59 fails.
     */
    private static final long MAX_UPLOAD_AGE = TimeUnit.DAYS.toMillis(2);

    private final UserHelper userHelper;
    private final PluginAccessor pluginAccessor;
    private final DarkFeatureManager darkFeatureManager;
    private final AnonymousAccessService anonymousAccessService;
    private final NpsStatus npsStatus;
    private final Clock clock;

    public SurveyCondition(UserHelper userHelper, PluginAccessor pluginAccessor, DarkFeatureManager darkFeatureManager,
                           AnonymousAccessService anonymousAccessService, NpsStatus npsStatus, Clock clock) {
        this.userHelper = userHelper;
        this.pluginAccessor = pluginAccessor;
        this.darkFeatureManager = darkFeatureManager;
        this.anonymousAccessService = anonymousAccessService;
        this.npsStatus = npsStatus;
        this.clock = clock;
    }

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // A missing or unparseable last-upload date makes hasAnalyticsUploadedSince false, so the
        // survey stays off until analytics has uploaded at least once.
        return userHelper.getUserKey() != null
                && pluginAccessor.isPluginEnabled(ANALYTICS_PLUGIN_KEY)
                && npsStatus.isAnalyticsOn()
                && npsStatus.hasAnalyticsUploadedSince(new Date(clock.getCurrentDate().getTime() - MAX_UPLOAD_AGE))
                && npsStatus.isNpsEnabled()
                && !darkFeatureManager.isFeatureEnabledForAllUsers(SURVEY_DISABLED_DARK_FEATURE)
                && !anonymousAccessService.isAnonymousAccessEnabled();
    }
}
