/*
 * Exposes the requesting user's survey schedule over REST: each method first rejects a request
 * without a logged-in user, then reads, clears or updates through NpsConfig, which stores the
 * values per user. GET and PUT both answer with the full config from getAllConfig.
 */
package com.atlassian.nps.plugin.rest;

import com.atlassian.nps.plugin.NpsConfig;
import com.atlassian.nps.plugin.utils.UserHelper;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The current user's survey schedule.
 */
@Path("config")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConfigResource {
    private final NpsConfig npsConfig;
    private final UserHelper userHelper;

    public ConfigResource(NpsConfig npsConfig, UserHelper userHelper) {
        this.npsConfig = npsConfig;
        this.userHelper = userHelper;
    }

    @GET
    public Response getConfig() {
        // Without this guard an anonymous GET would still get an answer: storage reads give null
        // and puts are dropped, so getNextSurveyDate would invent a new random first-survey date
        // on each call.
        if (userHelper.getUserKey() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        return Response.ok(npsConfig.getAllConfig()).build();
    }

    @DELETE
    public Response deleteConfig() {
        if (userHelper.getUserKey() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        npsConfig.deleteAllConfig();
        return Response.ok().build();
    }

    /**
     * Updates the values given. A forced date is stored as it is; otherwise the schedule's rules apply, and no date
     * means the next survey is rescheduled.
     */
    @PUT
    public Response updateConfig(ConfigUpdate update) {
        if (userHelper.getUserKey() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Forcing with no date falls through to setNextSurveyDate(null), which reschedules 30 to
        // 150 days ahead instead of storing anything as given.
        if (update.forceUpdate && update.nextSurveyDate != null) {
            npsConfig.forceNextSurveyDate(update.nextSurveyDate);
        } else {
            npsConfig.setNextSurveyDate(update.nextSurveyDate);
        }
        // Null fields leave the stored opt-out and dismissed count unchanged.
        npsConfig.setOptedOut(update.optedOut);
        npsConfig.setDismissedCount(update.dismissedCount);
        return Response.ok(npsConfig.getAllConfig()).build();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfigUpdate {
        public Long nextSurveyDate;
        public Boolean optedOut;
        public Integer dismissedCount;
        /**
         * Absent from the JSON, this stays false.
         */
        public boolean forceUpdate;
    }
}
