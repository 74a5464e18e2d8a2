package io.embrace.android.embracesdk;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the hook class of the app-side Embrace SDK (outside code): it makes the original call.
 */
public final class UrlConnectionHooks {
    private UrlConnectionHooks() {
    }

    public static URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
