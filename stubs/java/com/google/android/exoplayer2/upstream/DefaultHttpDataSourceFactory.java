// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory: HTTP GET with the user agent; an HTTP error is an IOException.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener) {
        this(userAgent);
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            int code = c.getResponseCode();
            // Codes from 300 to 399 pass here, while the library rejects any code outside 200 to
            // 299.
            if (code >= 400) {
                c.disconnect();
                throw new IOException("HTTP " + code + ": " + uri);
            }
            return c.getInputStream();
        };
    }
}
