// Stand-in for ExoPlayer's ExoPlayerFactory: makes the stand-in player around its track selector.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {}

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        // Ignores the renderers factory and the DRM manager, which ExoPlayer uses to build the
        // player.
        return new SimpleExoPlayer(trackSelector);
    }
}
