// Stand-in for Crowd's acceptance-test BasicAuthFilter: HTTP basic auth for a Jersey client.
package com.atlassian.crowd.acceptance.tests.rest;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthFilter extends ClientFilter {
    private final String authorization;

    public BasicAuthFilter(String username, String password) {
        String credentials = username + ":" + password;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
        if (!request.getHeaders().containsKey("Authorization")) {
            request.getHeaders().add("Authorization", authorization);
        }
        return getNext().handle(request);
    }
}
