/*
 * Receives errors from the DRM session manager, logs their message and, when a callback was set,
 * calls it with no arguments; without one the error is only logged.
 */
package br.com.veldavia.tv_mbox.service;

import android.util.Log;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;

/**
 * The DRM session manager's listener: a session error means the keys expired, and the callback
 * rebuilds the player with a new key.
 */
public class DRMErrorHandler implements DefaultDrmSessionManager.EventListener {

    private static final String TAG = "DRMErrorHandler";

    private GenericCallback keysExpiredCallback;

    public void setKeysExpiredCallback(GenericCallback keysExpiredCallback) {
        this.keysExpiredCallback = keysExpiredCallback;
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        Log.e(TAG, "Erro de DRM: " + e.getMessage());
        // The callback is optional, since the setter may be called at any time or never.
        if (keysExpiredCallback != null) {
            keysExpiredCallback.call();
        }
    }
}
