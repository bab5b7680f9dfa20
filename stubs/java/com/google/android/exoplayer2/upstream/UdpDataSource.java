// Stand-in for ExoPlayer's UdpDataSource: the stand-in player receives no UDP, so opening fails.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class UdpDataSource implements DataSource {
    /**
     * All arguments are ignored.
     */
    public UdpDataSource(Object listener, int maxPacketSize, int socketTimeoutMillis) {}

    @Override
    public InputStream open(Uri uri) throws IOException {
        throw new IOException("UDP não é recebido: " + uri);
    }
}
