/*
 * Checks the REST resources' access rules with mocked collaborators: ConfigResource needs a
 * logged-in user, StatusResource a system administrator, and updateConfig sends a date to
 * forceNextSurveyDate only when forceUpdate is set.
 */
package com.atlassian.nps.plugin.rest;

import com.atlassian.nps.plugin.NpsConfig;
import com.atlassian.nps.plugin.status.NpsStatus;
import com.atlassian.nps.plugin.utils.UserHelper;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class ResourceAccessTest {
    @Mock private NpsConfig npsConfig;
    @Mock private UserHelper userHelper;
    @Mock private UserManager userManager;
    @Mock private NpsStatus npsStatus;

    @Test
    public void testConfigNeedsALoggedInUser() {
        final ConfigResource resource = new ConfigResource(npsConfig, userHelper);

        // The unstubbed userHelper returns null, so each method answers 401.
        assertEquals(401, resource.getConfig().getStatus());
        assertEquals(401, resource.deleteConfig().getStatus());
        // An empty update is enough, as the user check comes before any field is read.
        assertEquals(401, resource.updateConfig(new ConfigResource.ConfigUpdate()).getStatus());
        // Proves the guard runs before any NpsConfig call in all three methods.
        verifyZeroInteractions(npsConfig);
    }

    @Test
    public void testForcedDateIsStoredAsGivenAndOtherwiseTheScheduleDecides() {
        when(userHelper.getUserKey()).thenReturn(new UserKey("user"));
        final ConfigResource resource = new ConfigResource(npsConfig, userHelper);
        final ConfigResource.ConfigUpdate update = new ConfigResource.ConfigUpdate();
        update.nextSurveyDate = 1000L;

        resource.updateConfig(update);
        verify(npsConfig).setNextSurveyDate(1000L);

        // The same update is reused and only the flag changes, so the second call must take the
        // force path.
        update.forceUpdate = true;
        resource.updateConfig(update);
        verify(npsConfig).forceNextSurveyDate(1000L);
    }

    @Test
    public void testStatusIsForSystemAdministratorsOnly() {
        final UserKey user = new UserKey("user");
        when(userManager.getRemoteUserKey()).thenReturn(user);
        final StatusResource resource = new StatusResource(userManager, npsStatus);
        final StatusResource.StatusUpdate update = new StatusResource.StatusUpdate();
        update.npsEnabled = true;

        // isSystemAdmin is unstubbed and returns false, so a logged-in user gets 403 and nothing
        // is written.
        assertEquals(403, resource.setEnabled(update).getStatus());
        verify(npsStatus, never()).setNpsEnabled(anyBoolean());

        // Once the user is an administrator the same update succeeds and is stored.
        when(userManager.isSystemAdmin(user)).thenReturn(true);
        assertEquals(200, resource.setEnabled(update).getStatus());
        verify(npsStatus).setNpsEnabled(true);
    }
}
