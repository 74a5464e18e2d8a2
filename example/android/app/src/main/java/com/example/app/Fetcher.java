/*
 * Opens an unconnected URLConnection for a URL string; malformed strings throw
 * MalformedURLException.
 */
package com.example.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Fetcher {
    public static URLConnection open(String url) throws IOException {
        return new URL(url).openConnection();
    }
}
