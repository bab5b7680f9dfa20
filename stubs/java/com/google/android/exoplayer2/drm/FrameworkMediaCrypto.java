// Stand-in for ExoPlayer's FrameworkMediaCrypto: only the type argument of the DRM session manager.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
    private FrameworkMediaCrypto() {}
}
