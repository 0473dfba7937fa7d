/*
 * Stand-in for the API client's Region: the host of the REST API. It answers api.torbetix.com unless the
 * system property torbetix.api.host names another host (host or host:port), which is how runs and tests
 * point the client at this machine.
 */
package com.torbetix.http;

public final class Region {

    public static final String HOST_PROPERTY = "torbetix.api.host";

    private static final String DEFAULT_HOST = "api.torbetix.com";

    public String getRestApiHost() {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }
}
