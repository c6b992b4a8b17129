package com.atlassian.nps.plugin.status;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The site-wide state NPS depends on, kept in the global plugin settings: whether an administrator enabled and
 * acknowledged NPS, and the analytics-client plugin's configuration.
 */
public class NpsStatus {
    static final String NPS_ENABLED_KEY = "com.atlassian.nps.plugin.status.nps_enabled";
    static final String NPS_ACKNOWLEDGED_KEY = "com.atlassian.nps.plugin.status.nps_acknowledged";
    /**
     * These keys belong to the analytics-client plugin. This class only reads them.
     */
    static final String ANALYTICS_ENABLED_KEY = "com.atlassian.analytics.client.configuration..analytics_enabled";
    static final String POLICY_ACKNOWLEDGED_KEY = "com.atlassian.analytics.client.configuration..policy_acknowledged";
    static final String LAST_UPLOAD_DATE_KEY = "com.atlassian.analytics.client.upload.last_date";

    private final PluginSettingsFactory pluginSettingsFactory;

    public NpsStatus(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public boolean isNpsEnabled() {
        return isTrue(NPS_ENABLED_KEY);
    }

    public void setNpsEnabled(boolean enabled) {
        settings().put(NPS_ENABLED_KEY, String.valueOf(enabled));
    }

    public boolean isNpsAcknowledged() {
        return isTrue(NPS_ACKNOWLEDGED_KEY);
    }

    public void setNpsAcknowledged(boolean acknowledged) {
        settings().put(NPS_ACKNOWLEDGED_KEY, String.valueOf(acknowledged));
    }

    /**
     * @return whether analytics is enabled and its privacy policy acknowledged
     */
    public boolean isAnalyticsOn() {
        return isTrue(ANALYTICS_ENABLED_KEY) && isTrue(POLICY_ACKNOWLEDGED_KEY);
    }

    /**
     * @return whether analytics last uploaded its data after the given date; the analytics-client plugin writes
     * that date in the default {@link SimpleDateFormat}
     */
    public boolean hasAnalyticsUploadedSince(Date date) {
        final Object lastUpload = settings().get(LAST_UPLOAD_DATE_KEY);
        try {
            // A new SimpleDateFormat is made per call because the class is not thread-safe. Its
            // default pattern follows the default locale, so it has to match the writer's. Any
            // other text throws ParseException and counts as no upload. A date equal to the given
            // one is not after it.
            return lastUpload != null && new SimpleDateFormat().parse(lastUpload.toString()).after(date);
        } catch (ParseException e) {
            return false;
        }
    }

    private boolean isTrue(String key) {
        final Object value = settings().get(key);
        // toString() lets non-String values through. Only "true", in any letter case, counts as
        // true.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    private PluginSettings settings() {
        // The settings are fetched on every call; nothing is cached here.
        return pluginSettingsFactory.createGlobalSettings();
    }
}
