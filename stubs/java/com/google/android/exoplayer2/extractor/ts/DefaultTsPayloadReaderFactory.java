// Stand-in for ExoPlayer's DefaultTsPayloadReaderFactory: a value for TsExtractor.
package com.google.android.exoplayer2.extractor.ts;

public final class DefaultTsPayloadReaderFactory {
}
