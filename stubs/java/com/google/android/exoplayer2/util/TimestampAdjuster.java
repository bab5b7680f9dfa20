// Stand-in for ExoPlayer's TimestampAdjuster: a value for TsExtractor.
package com.google.android.exoplayer2.util;

public final class TimestampAdjuster {
    /**
     * Ignores its argument, unlike ExoPlayer, which offsets timestamps from it.
     */
    public TimestampAdjuster(long firstSampleTimestampUs) {}
}
