// Stand-in for the Confluence test library's SimplePlugin: a plugin known by its key.
package com.atlassian.confluence.test.plugin;

public class SimplePlugin {
    private final String key;

    public SimplePlugin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
