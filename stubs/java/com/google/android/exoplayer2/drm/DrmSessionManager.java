// Stand-in for ExoPlayer's DrmSessionManager: the type the player is built with.
package com.google.android.exoplayer2.drm;

/**
 * Declares no methods, unlike the library's interface.
 */
public interface DrmSessionManager<T> {
}
