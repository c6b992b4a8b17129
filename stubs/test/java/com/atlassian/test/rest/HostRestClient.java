// Shared by the test-library stand-ins (Bamboo's backdoor, Confluence's REST and RPC clients): calls one
// product's REST on the stand-in host as admin/admin, the way the product test libraries call their backdoors.
package com.atlassian.test.rest;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class HostRestClient {
    public static final String JSON = "application/json";

    private static final Client CLIENT = Client.create();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String baseUrl;
    private final HTTPBasicAuthFilter auth;

    public HostRestClient(String baseUrl, String username, String password) {
        this.baseUrl = baseUrl;
        this.auth = new HTTPBasicAuthFilter(username, password);
    }

    /** A client logged in as the host's system administrator. */
    public static HostRestClient asAdmin(String baseUrl) {
        return new HostRestClient(baseUrl, "admin", "admin");
    }

    /** PUTs the body as JSON; fails unless the host answers 2xx. */
    public void put(String path, Object body) {
        put(path, JSON, body);
    }

    public void put(String path, String contentType, Object body) {
        String json;
        try {
            json = MAPPER.writeValueAsString(body);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write " + body + " as JSON", e);
        }
        check("PUT", path, resource(path).type(contentType).accept(JSON).put(ClientResponse.class, json));
    }

    /** DELETEs; fails unless the host answers 2xx. */
    public void delete(String path) {
        check("DELETE", path, resource(path).delete(ClientResponse.class));
    }

    /** GETs and answers the HTTP status. */
    public int getStatus(String path) {
        ClientResponse response = resource(path).accept(JSON).get(ClientResponse.class);
        try {
            return response.getStatus();
        } finally {
            response.close();
        }
    }

    private String url(String path) {
        return baseUrl + (path.startsWith("/") ? path : "/" + path);
    }

    private WebResource resource(String path) {
        WebResource resource = CLIENT.resource(url(path));
        resource.addFilter(auth);
        return resource;
    }

    private void check(String method, String path, ClientResponse response) {
        try {
            if (response.getStatus() / 100 != 2) {
                throw new IllegalStateException(method + " " + url(path) + " answered " + response.getStatus()
                        + ": " + response.getEntity(String.class));
            }
        } finally {
            response.close();
        }
    }
}
