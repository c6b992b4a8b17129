package com.atlassian.nps.plugin;

/**
 * The per-user NPS settings. The basic key is the name the browser code and the REST resource use; the key is the
 * name under which the value is stored, followed by the user's key.
 */
public enum NpsKey {
    NEXT_SURVEY_DATE("nextSurveyDate"),
    OPTED_OUT("optedOut"),
    DISMISSED_COUNT("dismissedCount");

    /**
     * Renaming a basic key or this prefix changes the stored names, and values already stored are
     * then no longer found.
     */
    private static final String KEY_PREFIX = "com.atlassian.nps.plugin.";

    private final String basicKey;

    NpsKey(String basicKey) {
        this.basicKey = basicKey;
    }

    public String getBasicKey() {
        return basicKey;
    }

    public String getKey() {
        return KEY_PREFIX + basicKey;
    }
}
