package com.atlassian.nps.plugin;

import com.atlassian.nps.plugin.storage.UserServerStorageService;
import com.atlassian.nps.plugin.utils.Clock;
import com.atlassian.nps.plugin.utils.RandomProvider;
import com.atlassian.nps.plugin.utils.UserHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The survey schedule of the current user: when the next survey is due, whether the user opted out and how many
 * times in a row the survey notification was dismissed.
 */
public class NpsConfig {
    /**
     * Key of the derived entry that getAllConfig adds beside the stored settings. It is never
     * stored itself.
     */
    public static final String TIME_TO_NEXT_SURVEY = "timeToNextSurvey";

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final int FIRST_SURVEY_MIN_DAYS = 7;
    private static final int FIRST_SURVEY_MAX_DAYS = 14;
    private static final int NEXT_SURVEY_MIN_DAYS = 30;
    private static final int NEXT_SURVEY_MAX_DAYS = 150;

    private final UserServerStorageService userServerStorageService;
    private final UserHelper userHelper;
    private final Clock clock;
    private final RandomProvider randomProvider;

    public NpsConfig(UserServerStorageService userServerStorageService, UserHelper userHelper, Clock clock,
                     RandomProvider randomProvider) {
        this.userServerStorageService = userServerStorageService;
        this.userHelper = userHelper;
        this.clock = clock;
        this.randomProvider = randomProvider;
    }

    /**
     * The next survey date goes in first because reading it may store a first date.
     * timeToNextSurvey then reads that same date back instead of drawing another. A missing
     * opt-out reads as false and a missing count as 0.
     */
    public Map<String, Object> getAllConfig() {
        final Map<String, Object> config = new HashMap<String, Object>();
        config.put(NpsKey.NEXT_SURVEY_DATE.getBasicKey(), getNextSurveyDate());
        config.put(NpsKey.OPTED_OUT.getBasicKey(), Boolean.parseBoolean(getSetting(NpsKey.OPTED_OUT)));
        config.put(NpsKey.DISMISSED_COUNT.getBasicKey(), getDismissedCount());
        config.put(TIME_TO_NEXT_SURVEY, timeToNextSurvey());
        return config;
    }

    /**
     * This also clears the opt-out, so the next read draws a fresh first survey 7 to 14 days out.
     */
    public void deleteAllConfig() {
        for (NpsKey npsKey : NpsKey.values()) {
            userServerStorageService.deleteSetting(userHelper.getUserKey(), createKey(npsKey));
        }
    }

    /**
     * @return milliseconds until the next survey is due; zero or less when it is due
     */
    public long timeToNextSurvey() {
        return getNextSurveyDate() - now();
    }

    /**
     * @return the date of the next survey; a user without one gets a first survey 7 to 14 days from now
     */
    public long getNextSurveyDate() {
        final String nextSurveyDate = getSetting(NpsKey.NEXT_SURVEY_DATE);
        if (nextSurveyDate != null) {
            return Long.parseLong(nextSurveyDate);
        }
        // Nothing is stored without a logged-in user, so in that case every call draws a new date.
        final long initialSurveyDate = now() + randomInterval(FIRST_SURVEY_MIN_DAYS, FIRST_SURVEY_MAX_DAYS);
        putSetting(NpsKey.NEXT_SURVEY_DATE, initialSurveyDate);
        return initialSurveyDate;
    }

    /**
     * Moves the next survey to the given date if that is in the future and later than the current one; with no
     * date, schedules the next survey 30 to 150 days from now.
     */
    public void setNextSurveyDate(Long nextSurveyDate) {
        if (nextSurveyDate == null) {
            generateAndSetSurveyDate();
        } else if (nextSurveyDate > now() && nextSurveyDate > getNextSurveyDate()) {
            // The comparison with getNextSurveyDate() may itself store a first date just before
            // this overwrites it. A given date can only move the survey later.
            putSetting(NpsKey.NEXT_SURVEY_DATE, nextSurveyDate);
        }
    }

    /**
     * Stores the date of the next survey as it is given.
     */
    public void forceNextSurveyDate(long nextSurveyDate) {
        putSetting(NpsKey.NEXT_SURVEY_DATE, nextSurveyDate);
    }

    public long generateAndSetSurveyDate() {
        final long nextSurveyDate = now() + randomInterval(NEXT_SURVEY_MIN_DAYS, NEXT_SURVEY_MAX_DAYS);
        putSetting(NpsKey.NEXT_SURVEY_DATE, nextSurveyDate);
        return nextSurveyDate;
    }

    /**
     * Opting out sticks: once stored as opted out, the user stays opted out.
     */
    public void setOptedOut(Boolean optedOut) {
        // A null leaves the stored value alone. Only deleteAllConfig clears an opt-out.
        if (optedOut != null && !Boolean.parseBoolean(getSetting(NpsKey.OPTED_OUT))) {
            putSetting(NpsKey.OPTED_OUT, optedOut);
        }
    }

    public void setDismissedCount(Integer dismissedCount) {
        if (dismissedCount != null) {
            putSetting(NpsKey.DISMISSED_COUNT, dismissedCount);
        }
    }

    private int getDismissedCount() {
        final String dismissedCount = getSetting(NpsKey.DISMISSED_COUNT);
        // Stored values come from putSetting, so they are plain numbers.
        return dismissedCount == null ? 0 : Integer.parseInt(dismissedCount);
    }

    private long randomInterval(int minDays, int maxDays) {
        // The result runs from minDays inclusive to maxDays exclusive, as getRandom() stays below
        // 1. With 0.5 for 30 to 150 days: 30 + 0.5 × 120 = 90 days, which is 7,776,000,000 ms. DAY
        // is a long, so the products cannot overflow an int.
        return minDays * DAY + (long) (randomProvider.getRandom() * (maxDays - minDays) * DAY);
    }

    private long now() {
        return clock.getCurrentDate().getTime();
    }

    private String getSetting(NpsKey npsKey) {
        return userServerStorageService.getSetting(userHelper.getUserKey(), createKey(npsKey));
    }

    private void putSetting(NpsKey npsKey, Object value) {
        userServerStorageService.putSetting(userHelper.getUserKey(), createKey(npsKey), String.valueOf(value));
    }

    private String createKey(NpsKey npsKey) {
        // Every name carries the user's key, because all users share the one global settings
        // store.
        return npsKey.getKey() + "." + userHelper.getUserKey();
    }
}
