// Stand-in for ExoPlayer's Extractor: the stand-in player extracts nothing.
package com.google.android.exoplayer2.extractor;

/**
 * Declares no methods, unlike the library's Extractor.
 */
public interface Extractor {
}
