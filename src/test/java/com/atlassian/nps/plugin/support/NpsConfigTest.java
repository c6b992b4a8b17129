/*
 * Unit tests for NpsConfig, which schedules and records per-user survey state: the next survey
 * date, the opt-out flag and the dismissed count. Each test builds NpsConfig over a mocked storage
 * service, a mocked user helper, a settable clock and a mocked random source, so stored values,
 * the current time and the random factor are all fixed. Tests then either stub getSetting to read
 * a prepared value or capture or verify the strings passed to putSetting and deleteSetting.
 * Storage keys in stubs and checks come from createKey, so they must match NpsConfig's own key
 * format exactly.
 */
package com.atlassian.nps.plugin.support;

import com.atlassian.nps.plugin.NpsConfig;
import com.atlassian.nps.plugin.NpsKey;
import com.atlassian.nps.plugin.storage.UserServerStorageService;
import com.atlassian.nps.plugin.support.utils.SettableClock;
import com.atlassian.nps.plugin.utils.RandomProvider;
import com.atlassian.nps.plugin.utils.UserHelper;
import com.atlassian.sal.api.user.UserKey;

import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class NpsConfigTest {
    @Mock private UserServerStorageService mockUserServerStorageService;
    @Mock private UserHelper mockUserHelper;
    @Mock private RandomProvider randomProvider;

    private SettableClock clock;
    private UserKey userKey;
    private NpsConfig npsConfig;

    @Before
    public void initMocks(){
        clock = new SettableClock();
        userKey = new UserKey("abcdefgh123456");

        // A real random value is the default here; tests that need an exact date stub getRandom
        // again, and the later stubbing replaces this one.
        when(randomProvider.getRandom()).thenReturn(Math.random());
        when(mockUserHelper.getUserKey()).thenReturn(userKey);
        // NpsConfig is rebuilt for every test, so no state carries over between tests through it.
        npsConfig = new NpsConfig(mockUserServerStorageService, mockUserHelper, clock, randomProvider);
    }

    @After
    public void restoreMocks(){
        // Sets the clock back to wall time after tests that moved it to fixed instants such as 0
        // or 1000.
        clock.setCurrentDate(new Date().getTime());
    }

    @Test
    public void testGetAllConfigContainsNecessaryKeys() {
        final Map<String, Object> allConfig = npsConfig.getAllConfig();

        assertTrue(allConfig.containsKey(NpsKey.DISMISSED_COUNT.getBasicKey()));
        assertTrue(allConfig.containsKey(NpsKey.OPTED_OUT.getBasicKey()));

        // Besides the two stored settings, the map must carry the derived "timeToNextSurvey"
        // value.
        assertTrue(allConfig.containsKey("timeToNextSurvey"));
    }

    @Test
    public void testDeleteAllConfig() {
        npsConfig.deleteAllConfig();

        // Each of the three per-user settings must be deleted exactly once for the current user's
        // key.
        verify(mockUserServerStorageService, times(1)).deleteSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE));
        verify(mockUserServerStorageService, times(1)).deleteSetting(userKey, createKey(NpsKey.OPTED_OUT));
        verify(mockUserServerStorageService, times(1)).deleteSetting(userKey, createKey(NpsKey.DISMISSED_COUNT));
    }

    @Test
    public void testTimeToNextSurvey() {
        // With no stored date a fresh one is generated ahead of now, so the remaining time is
        // positive.
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
            .thenReturn(null);
        assertTrue(npsConfig.timeToNextSurvey() > 0);

        clock.setCurrentDate(1000);
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn("1001");
        // The stored date "1001" is one millisecond after the clock's 1000, giving 1; "999" below
        // gives -1, a survey already due.
        assertTrue(npsConfig.timeToNextSurvey() > 0);

        clock.setCurrentDate(1000);
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn("999");
        assertTrue(npsConfig.timeToNextSurvey() < 0);
    }

    @Test
    public void testGetNextSurveyDateIfAlreadyInSettings() {
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn("1426638182580");

        // An existing stored value is parsed and returned as is, with no new date generated.
        assertEquals(npsConfig.getNextSurveyDate(), 1426638182580L);
    }

    @Test
    public void testGetNextSurveyDateIfNotAlreadyInSettingsGeneratesInitialSurveyDateMinimumValue() {
        //  If nps.random returns 0.0 when an initial survey date is generated then the next survey should be a weeks time.
        when(randomProvider.getRandom()).thenReturn(0.d);
        clock.setCurrentDate(0L);
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn(null);

        // The captor records the value written by putSetting, so the generated date can be read
        // back as a long.
        ArgumentCaptor<String> argument = ArgumentCaptor.forClass(String.class);
        when(mockUserServerStorageService
                .putSetting(any(UserKey.class), anyString(), argument.capture())).thenReturn(true);
        npsConfig.getNextSurveyDate();

        final long initialSurveyDate = Long.parseLong(argument.getValue());
        // With the clock at 0 and random 0.0 the written date is the whole offset: 7 days, which
        // is 604800000 ms and fits in an int.
        assertEquals("Minimum initial survey date should be 7 days in the future",
                7 * 24 * 60 * 60 * 1000, initialSurveyDate);
    }

    @Test
    public void testGetNextSurveyDateIfNotAlreadyInSettingsGeneratesInitialSurveyDateMaximumValue() {
        //  If nps.random returns 1.0 when an initial survey date is generated then the next survey should be two weeks time.
        when(randomProvider.getRandom()).thenReturn(1.d);
        clock.setCurrentDate(0L);
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn(null);

        ArgumentCaptor<String> argument = ArgumentCaptor.forClass(String.class);
        when(mockUserServerStorageService
                .putSetting(any(UserKey.class), anyString(), argument.capture())).thenReturn(true);
        npsConfig.getNextSurveyDate();

        final long initialSurveyDate = Long.parseLong(argument.getValue());
        // With random 1.0 the offset is 14 days, 1209600000 ms, still below the int limit, so no
        // long literal is needed here.
        assertEquals("Maximum initial survey date should be 14 days in the future",
                14 * 24 * 60 * 60 * 1000, initialSurveyDate);
    }

    @Test
    public void testSetNextSurveyDateWithNullValueAndExistingSurveyDateInSettings(){
        clock.setCurrentDate(0L);
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn("1001");

        ArgumentCaptor<String> argument = ArgumentCaptor.forClass(String.class);
        when(mockUserServerStorageService
                .putSetting(any(UserKey.class), anyString(), argument.capture())).thenReturn(true);
        // A null date makes NpsConfig generate a new one and write it even though a date is
        // already stored.
        npsConfig.setNextSurveyDate(null);

        final long nextSurveyDate = Long.parseLong(argument.getValue());
        // Thirty days in ms (2592000000) is more than an int can hold, so the factor 30L keeps the
        // product in long.
        assertTrue("Next survey date should be at least 30 days in the future",
                nextSurveyDate >= 30L * 24 * 60 * 60 * 1000);
        assertTrue("Next survey date should be less than 150 days in the future",
                nextSurveyDate < 150L * 24 * 60 * 60 * 1000);
    }

    @Test
    public void testSetNextSurveyDateShouldNotOverwriteSettingsIfDateIsInThePast(){
        clock.setCurrentDate(1002L);
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn("1000");
        // The new date 1001 is already behind the clock's 1002, so it must not be stored.
        npsConfig.setNextSurveyDate(1001L);

        // Only this exact write is ruled out; other writes with other values would still let the
        // test pass.
        verify(mockUserServerStorageService, never()).putSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE), String.valueOf(1001L));
    }

    @Test
    public void testSetNextSurveyDateShouldOverwriteDateInSettingsIfNewerAndNotInThePast(){
        clock.setCurrentDate(0L);
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn("1000");
        npsConfig.setNextSurveyDate(1001L);

        // Now is 0, the stored date is 1000 and 1001 is later and still ahead, so it replaces the
        // stored value once.
        verify(mockUserServerStorageService, times(1)).putSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE), String.valueOf(1001L));
    }

    @Test
    public void testSetNextSurveyDateShouldNotOverwriteDateInSettingsIfOlderAndNotInThePast(){
        clock.setCurrentDate(0L);
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.NEXT_SURVEY_DATE)))
                .thenReturn("1001");
        npsConfig.setNextSurveyDate(1001L);

        // An equal date is not newer, so no setting of any kind may be written.
        verify(mockUserServerStorageService, never()).putSetting(any(UserKey.class), anyString(), anyString());
    }

    @Test
    public void testGenerateMinimumNextSurveyDate() {
        clock.setCurrentDate(0L);
        when(randomProvider.getRandom()).thenReturn(0.0);

        ArgumentCaptor<String> argument = ArgumentCaptor.forClass(String.class);
        when(mockUserServerStorageService
                .putSetting(any(UserKey.class), anyString(), argument.capture())).thenReturn(true);
        npsConfig.generateAndSetSurveyDate();

        final long nextSurveyDate = Long.parseLong(argument.getValue());
        // At clock 0 with random 0.0 the stored date is the lower bound: 30 days, 2592000000 ms.
        assertEquals("Minimum interval before next survey should be 30 days",
                2592000000L, nextSurveyDate);
    }

    @Test
    public void testGenerateMaximumNextSurveyDate() {
        clock.setCurrentDate(0L);
        when(randomProvider.getRandom()).thenReturn(1.0);

        ArgumentCaptor<String> argument = ArgumentCaptor.forClass(String.class);
        when(mockUserServerStorageService
                .putSetting(any(UserKey.class), anyString(), argument.capture())).thenReturn(true);
        npsConfig.generateAndSetSurveyDate();

        final long nextSurveyDate = Long.parseLong(argument.getValue());
        // With random 1.0 the date reaches the upper bound of 150 days, 12960000000 ms.
        assertEquals("Maximum interval before next survey should be 150 days",
                12960000000L, nextSurveyDate);
    }

    @Test
    public void testOnlyStoreOptOutIfNotNull() {
        npsConfig.setOptedOut(null);

        // A null opt-out flag must produce no write at all.
        verify(mockUserServerStorageService, never()).putSetting(any(UserKey.class), anyString(), anyString());
    }

    @Test
    public void testOnlyStoreValueIfNotAlreadyOptedOut() {
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.OPTED_OUT))).thenReturn(null);
        npsConfig.setOptedOut(true);

        // Mock call counts add up over the whole test, so each later check counts every write so
        // far.
        verify(mockUserServerStorageService, times(1))
                .putSetting(any(UserKey.class), anyString(), anyString());

        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.OPTED_OUT))).thenReturn("false");
        // A stored "false" differs from the new value true, so a second write happens.
        npsConfig.setOptedOut(true);

        verify(mockUserServerStorageService, times(2))
                .putSetting(any(UserKey.class), anyString(), anyString());

        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.OPTED_OUT))).thenReturn("true");
        npsConfig.setOptedOut(true);

        // The stored "true" already matches, so the count stays at two.
        verify(mockUserServerStorageService, times(2))
                .putSetting(any(UserKey.class), anyString(), anyString());
    }

    @Test
    public void testSetDismissedCount() {
        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.DISMISSED_COUNT))).thenReturn("1");
        // A null count must not be written, even with "1" stored.
        npsConfig.setDismissedCount(null);

        verify(mockUserServerStorageService, never()).putSetting(any(UserKey.class), anyString(), anyString());

        when(mockUserServerStorageService.getSetting(userKey, createKey(NpsKey.DISMISSED_COUNT))).thenReturn("3");
        npsConfig.setDismissedCount(3);

        // The count 3 is written although "3" is already stored, so unlike the opt-out flag this
        // setter does not skip equal values.
        verify(mockUserServerStorageService, times(1)).putSetting(userKey, createKey(NpsKey.DISMISSED_COUNT), String.valueOf(3));
        // No more than one write happens across the whole test, so the null call above wrote
        // nothing.
        verify(mockUserServerStorageService, atMost(1)).putSetting(any(UserKey.class), anyString(), anyString());
    }


    /**
     * Appends the user key to the base key with a dot, giving the per-user storage key that stubs
     * and checks must match string for string.
     */
    private String createKey(NpsKey baseKey) {
        return baseKey.getKey() + "." + userKey;
    }
}
