// Stand-in for SAL's PluginSettingsFactory: hands out the host's global plugin settings.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
