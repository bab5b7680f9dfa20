// Stand-in for ExoPlayer's FilteringManifestParser: a value for the DASH source factory.
package com.google.android.exoplayer2.offline;

import java.util.List;

public final class FilteringManifestParser<T> {
    /**
     * Ignores both arguments, unlike the library, which filters the parsed manifest.
     */
    public FilteringManifestParser(T parser, List<?> streamKeys) {}
}
