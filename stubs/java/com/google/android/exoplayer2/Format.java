// Stand-in for ExoPlayer's Format: a track as a playlist declares it (its language).
package com.google.android.exoplayer2;

public final class Format {
    /**
     * ExoPlayer's Format has many more fields; only language is kept.
     */
    public final String language;

    Format(String language) {
        this.language = language;
    }
}
