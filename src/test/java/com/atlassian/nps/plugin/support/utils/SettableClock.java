/*
 * Test Clock that returns the instant last given to a setter, or its own construction time until a
 * setter is called; getCurrentDate returns the stored Date object itself.
 */
package com.atlassian.nps.plugin.support.utils;

import com.atlassian.nps.plugin.utils.Clock;

import java.util.Date;

import org.joda.time.DateTime;

public class SettableClock implements Clock {
    private Date date = new Date();

    public void setCurrentDate(DateTime dateTime) {
        this.date = dateTime.toDate();
    }

    public void setCurrentDate(Date date) {
        this.date = date;
    }

    public void setCurrentDate(long dateMs) {
        this.date = new Date(dateMs);
    }

    @Override
    public Date getCurrentDate() {
        return date;
    }
}
