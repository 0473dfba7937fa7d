package com.torbetix.greenlight.common.utils;

import java.net.URI;

/**
 * Provides access to proxy configuration to use for connections.
 */
public interface IProxyManager
{
    /**
     * For a given URI, gets all configuration and credentials needed for work behind a proxy server.
     */
    IProxyEntry[] getProxiesForURI(URI uri);

    /**
     * Entry for the IProxyManager class
     */
    interface IProxyEntry
    {
        /**
         * Callers may get several entries for one URI, and the manager itself may be null where it
         * is passed in.
         */
        String getHost();
        int getPort();
        /**
         * The user id and password matter only when this is true.
         */
        boolean isRequiresAuthentication();
        String getUserId();
        String getPassword();
    }
}
