// Stand-in for the maker's bus client configuration plug-in: makes the predefined endpoint LOCAL (and URLs
// local://...) resolve to LocalIBusConnection and LocalIBusDirectory. Listed in META-INF/services.
package com.ixravio.careaware.ibus.connection.local;

import com.ixravio.careaware.ibus.connection.impl.ConnectionConfigLoader;

public class LocalConnectionConfigLoader extends ConnectionConfigLoader {
    /** The predefined endpoint name. */
    public static final String ENDPOINT = "LOCAL";

    public LocalConnectionConfigLoader() {
        super(LocalIBusConnection.class, LocalIBusDirectory.class, ENDPOINT);
    }

    @Override
    protected boolean urlMatches(String url) {
        return url.trim().startsWith("local://");
    }
}
