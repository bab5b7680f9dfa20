// Stand-in for ExoPlayer's TsExtractor: a transport stream extractor that the stand-in player never runs.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.util.TimestampAdjuster;

public final class TsExtractor implements Extractor {
    /**
     * Ignores all its arguments, which the library uses for parsing.
     */
    public TsExtractor(int mode, TimestampAdjuster timestampAdjuster, DefaultTsPayloadReaderFactory payloadReaderFactory) {}
}
