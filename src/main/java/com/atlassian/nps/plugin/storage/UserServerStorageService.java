package com.atlassian.nps.plugin.storage;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;

/**
 * Keeps a user's NPS settings in the host's global plugin settings. Only a known user has settings; callers name each
 * setting with the user's key in it (see NpsConfig).
 */
public class UserServerStorageService {
    private final PluginSettingsFactory pluginSettingsFactory;

    public UserServerStorageService(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public String getSetting(UserKey userKey, String key) {
        // The user key only gates access and is not part of the stored name, so callers add it
        // themselves. Without a user, reads give null, writes return false and deletes do nothing.
        return userKey == null ? null : (String) pluginSettingsFactory.createGlobalSettings().get(key);
    }

    public boolean putSetting(UserKey userKey, String key, String value) {
        if (userKey == null) {
            return false;
        }
        pluginSettingsFactory.createGlobalSettings().put(key, value);
        return true;
    }

    public void deleteSetting(UserKey userKey, String key) {
        if (userKey != null) {
            pluginSettingsFactory.createGlobalSettings().remove(key);
        }
    }
}
