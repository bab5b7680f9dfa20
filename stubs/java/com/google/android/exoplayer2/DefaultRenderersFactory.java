// Stand-in for ExoPlayer's DefaultRenderersFactory: the stand-in player has no renderers, so it holds nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /**
     * Ignores both arguments; ExoPlayer's factory keeps them to build its renderers.
     */
    public DefaultRenderersFactory(Context context, int extensionRendererMode) {}
}
