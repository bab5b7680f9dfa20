// Stand-in for ExoPlayer's C: the constants the project uses.
package com.google.android.exoplayer2;

public final class C {
    /**
     * -1 here; in ExoPlayer, C.TIME_UNSET is Long.MIN_VALUE + 1.
     */
    public static final long TIME_UNSET = -1L;
    public static final int TYPE_DASH = 0, TYPE_HLS = 2, TYPE_OTHER = 3;
    public static final int TRACK_TYPE_AUDIO = 1, TRACK_TYPE_VIDEO = 2, TRACK_TYPE_TEXT = 3;

    private C() {}
}
