package com.atlassian.nps.plugin.utils;

import java.util.Date;

/**
 * The clock the plugin runs on: the system's.
 */
public class SystemClock implements Clock {
    @Override
    public Date getCurrentDate() {
        // Each call returns a new Date holding the current time.
        return new Date();
    }
}
