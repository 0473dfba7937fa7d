/*
 * Stand-in for the API client's Credentials: an API id and secret with the region they belong to.
 * Empty values are accepted.
 */
package com.torbetix.http;

public final class Credentials {

    private final String id;
    private final String key;
    private final Region region = new Region();

    private Credentials(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public static Credentials create(String id, String key) {
        if (id == null || key == null) {
            throw new IllegalArgumentException("API id and secret must not be null");
        }
        return new Credentials(id, key);
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Region getRegion() {
        return region;
    }
}
