/*
 * Lets a system administrator read and set the site-wide NPS flags in NpsStatus. Every endpoint
 * calls checkSystemAdmin first and returns its response when it is not null; the PUT endpoints
 * then reject a body without their field before writing.
 */
package com.atlassian.nps.plugin.rest;

import com.atlassian.nps.plugin.status.NpsStatus;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Whether NPS is enabled and acknowledged on this site; for system administrators only.
 */
@Path("status")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class StatusResource {
    private final UserManager userManager;
    private final NpsStatus npsStatus;

    public StatusResource(UserManager userManager, NpsStatus npsStatus) {
        this.userManager = userManager;
        this.npsStatus = npsStatus;
    }

    @GET
    public Response getStatus() {
        final Response denied = checkSystemAdmin();
        if (denied != null) {
            return denied;
        }
        final Map<String, Object> status = new HashMap<String, Object>();
        status.put("npsEnabled", npsStatus.isNpsEnabled());
        status.put("npsAcknowledged", npsStatus.isNpsAcknowledged());
        return Response.ok(status).build();
    }

    @PUT
    @Path("enable")
    public Response setEnabled(StatusUpdate update) {
        final Response denied = checkSystemAdmin();
        if (denied != null) {
            return denied;
        }
        // An absent field binds as null and gets 400 rather than being stored as false, which
        // would switch NPS off.
        if (update.npsEnabled == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        npsStatus.setNpsEnabled(update.npsEnabled);
        return Response.ok().build();
    }

    @PUT
    @Path("acknowledge")
    public Response setAcknowledged(StatusUpdate update) {
        final Response denied = checkSystemAdmin();
        if (denied != null) {
            return denied;
        }
        // Same rule as setEnabled: a body carrying only npsEnabled is rejected here, since each
        // endpoint reads just its own field.
        if (update.npsAcknowledged == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        npsStatus.setNpsAcknowledged(update.npsAcknowledged);
        return Response.ok().build();
    }

    /**
     * Returns null to mean allowed; otherwise 401 for no logged-in user and 403 for a user who is
     * not a system administrator, so callers can tell the two apart.
     */
    private Response checkSystemAdmin() {
        final UserKey userKey = userManager.getRemoteUserKey();
        if (userKey == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        return userManager.isSystemAdmin(userKey) ? null : Response.status(Response.Status.FORBIDDEN).build();
    }

    /**
     * The value may come as a boolean or as the string "true" or "false".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatusUpdate {
        /**
         * Both endpoints bind this class; each reads one field and ignores the other.
         */
        public Boolean npsEnabled;
        public Boolean npsAcknowledged;
    }
}
