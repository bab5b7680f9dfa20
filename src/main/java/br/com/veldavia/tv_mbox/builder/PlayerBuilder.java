/*
 * Assembles an ExoPlayer instance from parts set by chained calls and wraps it, with its track
 * selector and data source factory, in a PlayerControl. Each setter stores one part in a field and
 * build reads those fields, so the call order matters. setTrackSelector must come before
 * setPreferredAudioLanguage, which edits that selector. setKeysExpiredCallBack must come before
 * setDrmSessionManager, which hands the callback to the error handler. A part never set stays null
 * and is passed on as null.
 */
package br.com.veldavia.tv_mbox.builder;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;
import br.com.veldavia.tv_mbox.service.DRMErrorHandler;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.UUID;

/**
 * Builds a player step by step, each step as HomeFragment.initializePlayer does it.
 */
public class PlayerBuilder {

    private static final String TAG = "PlayerBuilder";
    /**
     * One meter shared by every builder, used both by adaptive track selection and as the transfer
     * listener of the HTTP data sources, so bitrate choices reflect the transfers those sources
     * measure.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private static final UUID DRM_SCHEME_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    private final Activity activity;
    private final String userAgent;
    private DefaultRenderersFactory renderersFactory;
    private DefaultTrackSelector trackSelector;
    private GenericCallback keysExpiredCallBack;
    private DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    private DataSource.Factory dataSourceFactory;
    private Player.DefaultEventListener eventListener;

    public PlayerBuilder(Activity activity) {
        this.activity = activity;
        // Computed once and reused for both the licence requests and the media requests.
        userAgent = Util.getUserAgent(activity, "ExampleTV - STB");
    }

    public PlayerBuilder setRenderersFactory() {
        // Prefers extension renderers over the platform ones when both can handle a format.
        renderersFactory = new DefaultRenderersFactory(activity, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        return this;
    }

    public PlayerBuilder setTrackSelector() {
        trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(BANDWIDTH_METER));
        return this;
    }

    public PlayerBuilder setKeysExpiredCallBack(GenericCallback keysExpiredCallBack) {
        this.keysExpiredCallBack = keysExpiredCallBack;
        return this;
    }

    /** The licence request carries the DRM key as "customdata". */
    public PlayerBuilder setDrmSessionManager(String drm) {
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(Utils.BUYDRM, new DefaultHttpDataSourceFactory(userAgent));
        // Set as a request property of this callback, so every licence request it makes sends the
        // value.
        drmCallback.setKeyRequestProperty("customdata", drm);

        DRMErrorHandler drmErrorHandler = new DRMErrorHandler();
        // Reads the field now, so a callback set after this call never reaches the handler.
        drmErrorHandler.setKeysExpiredCallback(keysExpiredCallBack);
        try {
            DefaultDrmSessionManager<FrameworkMediaCrypto> manager = new DefaultDrmSessionManager<>(DRM_SCHEME_UUID,
                    FrameworkMediaDrm.newInstance(DRM_SCHEME_UUID), drmCallback, null, new Handler(), drmErrorHandler);
            // Playback mode with no offline licence, so keys are requested from the licence
            // server.
            manager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, null);
            drmSessionManager = manager;
        } catch (UnsupportedDrmException e) {
            // On an unsupported scheme the field keeps its previous value (null for a new
            // builder), and build goes on with it.
            Log.e(TAG, "DRM não suportado", e);
        }
        return this;
    }

    public PlayerBuilder setDataSourceFactory() {
        dataSourceFactory = new DefaultDataSourceFactory(activity, BANDWIDTH_METER,
                new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));
        return this;
    }

    public PlayerBuilder setPreferredAudioLanguage(String idioma) {
        // Needs setTrackSelector first; it rebuilds that selector's current parameters with only
        // the preferred audio language changed.
        trackSelector.setParameters(trackSelector.getParameters().buildUpon().setPreferredAudioLanguage(idioma).build());
        return this;
    }

    public PlayerBuilder setEventListener(Player.DefaultEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    public PlayerControl build() {
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, drmSessionManager);
        player.addListener(eventListener);
        // Playback starts as soon as a source is prepared.
        player.setPlayWhenReady(true);
        // Constructing PlayerControl also makes it the object returned by
        // PlayerControl.getInstance().
        return new PlayerControl(player, trackSelector, dataSourceFactory);
    }
}
