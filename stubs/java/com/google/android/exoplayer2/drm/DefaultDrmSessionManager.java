// Stand-in for ExoPlayer's DefaultDrmSessionManager: holds its settings; the stand-in player makes no licence request.
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {
    public static final int MODE_PLAYBACK = 0;

    public interface EventListener {
        void onDrmSessionManagerError(Exception e);
    }

    public final UUID uuid;
    public final HttpMediaDrmCallback callback;
    public final EventListener eventListener;
    public int mode;

    /**
     * mediaDrm, the key request parameters and eventHandler are dropped; the library keeps them to
     * run sessions.
     */
    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler, EventListener eventListener) {
        this.uuid = uuid;
        this.callback = callback;
        this.eventListener = eventListener;
    }

    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
        this.mode = mode;
    }
}
