// Stand-in for ExoPlayer's DefaultDashChunkSource: the stand-in player loads no chunks.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
    public static final class Factory {
        /**
         * The factory is ignored.
         */
        public Factory(DataSource.Factory dataSourceFactory) {}
    }
}
