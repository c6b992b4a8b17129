/*
 * Checks SurveyCondition against a real NpsStatus reading a mocked PluginSettings, with a settable
 * clock. The setup builds a host where every check passes, and each test then changes one stubbed
 * value and expects the survey not to load; the other mocks keep Mockito's defaults, which leave
 * the dark feature and anonymous access off.
 */
package com.atlassian.nps.plugin.condition;

import com.atlassian.nps.plugin.status.NpsStatus;
import com.atlassian.nps.plugin.support.utils.SettableClock;
import com.atlassian.nps.plugin.utils.UserHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.permission.AnonymousAccessService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class SurveyConditionTest {
    /**
     * Repeats NpsStatus's package-private key, which this package cannot see.
     */
    private static final String LAST_UPLOAD_DATE_KEY = "com.atlassian.analytics.client.upload.last_date";

    @Mock private UserHelper userHelper;
    @Mock private PluginAccessor pluginAccessor;
    @Mock private DarkFeatureManager darkFeatureManager;
    @Mock private AnonymousAccessService anonymousAccessService;
    @Mock private PluginSettingsFactory pluginSettingsFactory;
    @Mock private PluginSettings pluginSettings;

    /**
     * A fixed time makes the two-day cutoff a known value.
     */
    private final SettableClock clock = new SettableClock();
    private SurveyCondition condition;

    @Before
    public void setUpReadyHost() {
        clock.setCurrentDate(new DateTime(2026, 3, 10, 12, 0));
        when(userHelper.getUserKey()).thenReturn(new UserKey("user"));
        when(pluginAccessor.isPluginEnabled("com.atlassian.analytics.analytics-client")).thenReturn(true);
        when(pluginSettingsFactory.createGlobalSettings()).thenReturn(pluginSettings);
        when(pluginSettings.get("com.atlassian.analytics.client.configuration..analytics_enabled")).thenReturn("true");
        when(pluginSettings.get("com.atlassian.analytics.client.configuration..policy_acknowledged")).thenReturn("true");
        when(pluginSettings.get("com.atlassian.nps.plugin.status.nps_enabled")).thenReturn("true");
        // One day before the fixed noon, inside the two-day window.
        setLastUpload(new DateTime(clock.getCurrentDate()).minusDays(1));
        condition = new SurveyCondition(userHelper, pluginAccessor, darkFeatureManager, anonymousAccessService,
                new NpsStatus(pluginSettingsFactory), clock);
    }

    @Test
    public void testLoadsWhenAnalyticsUploadedWithinTwoDays() {
        assertTrue(shouldDisplay());
    }

    @Test
    public void testDoesNotLoadWhenLastUploadIsOlderThanTwoDaysOrUnreadable() {
        // The cutoff is 8 March 12:00; 8 March 11:59 is not after it, so hasAnalyticsUploadedSince
        // is false.
        setLastUpload(new DateTime(clock.getCurrentDate()).minusDays(2).minusMinutes(1));
        assertFalse(shouldDisplay());

        // A string SimpleDateFormat cannot parse throws ParseException, which NpsStatus turns into
        // false.
        when(pluginSettings.get(LAST_UPLOAD_DATE_KEY)).thenReturn("yesterday");
        assertFalse(shouldDisplay());
    }

    @Test
    public void testDoesNotLoadUntilNpsIsEnabled() {
        // A missing setting reads as false in NpsStatus.isTrue.
        when(pluginSettings.get("com.atlassian.nps.plugin.status.nps_enabled")).thenReturn(null);
        assertFalse(shouldDisplay());
    }

    private void setLastUpload(DateTime date) {
        // Formats with the same default SimpleDateFormat that NpsStatus parses with, so the stored
        // text round-trips in this JVM's locale.
        when(pluginSettings.get(LAST_UPLOAD_DATE_KEY)).thenReturn(new SimpleDateFormat().format(date.toDate()));
    }

    /**
     * SurveyCondition ignores the context, so an empty map is enough.
     */
    private boolean shouldDisplay() {
        return condition.shouldDisplay(Collections.<String, Object>emptyMap());
    }
}
