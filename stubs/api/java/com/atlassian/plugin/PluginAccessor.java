// Stand-in for the plugin system's PluginAccessor: which plugins the host has enabled.
package com.atlassian.plugin;

public interface PluginAccessor {
    boolean isPluginEnabled(String key);
}
