// Stand-in for the plugin system's web Condition: decides whether a web resource loads on a page.
package com.atlassian.plugin.web;

import java.util.Map;

public interface Condition {
    /**
     * The plugin framework's Condition declares init as throwing PluginParseException, but this
     * stub declares no exception.
     */
    void init(Map<String, String> params);

    boolean shouldDisplay(Map<String, Object> context);
}
