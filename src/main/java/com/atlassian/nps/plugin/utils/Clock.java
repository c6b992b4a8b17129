/*
 * Source of the current time, injected so tests can fix it.
 */
package com.atlassian.nps.plugin.utils;

import java.util.Date;

public interface Clock {
    Date getCurrentDate();
}
