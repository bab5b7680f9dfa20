// Stand-in for ExoPlayer's HttpMediaDrmCallback: holds the licence url and request properties.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.HashMap;
import java.util.Map;

public final class HttpMediaDrmCallback {
    public final String licenseUrl;
    public final Map<String, String> keyRequestProperties = new HashMap<>();

    /**
     * dataSourceFactory is ignored; the library sends licence requests through it.
     */
    public HttpMediaDrmCallback(String licenseUrl, DefaultHttpDataSourceFactory dataSourceFactory) {
        this.licenseUrl = licenseUrl;
    }

    public void setKeyRequestProperty(String name, String value) {
        keyRequestProperties.put(name, value);
    }
}
