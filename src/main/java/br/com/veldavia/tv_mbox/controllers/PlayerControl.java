/*
 * Wraps one ExoPlayer instance with the track selector and data source factory it was built with,
 * and exposes the last one constructed through a static getInstance. Play, pause, seek and
 * position calls do nothing, or return defaults, once liberarPlayer has released the player.
 * recarregarPlayer picks a live or timeshift url and lets buildMediaSource choose a source type
 * from the url's last path segment. It then starts playback.
 */
package br.com.veldavia.tv_mbox.controllers;

import android.content.Context;
import android.net.Uri;

import br.com.veldavia.tv_mbox.utils.Utils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;

import se.kmdev.epg.model.EPGChannel;

/**
 * The player PlayerBuilder built; the last one built is getInstance().
 */
public class PlayerControl {

    /**
     * Overwritten by every constructor call, so getInstance returns the newest instance, even
     * after it was released.
     */
    private static PlayerControl instance;

    private SimpleExoPlayer player;
    private final DefaultTrackSelector trackSelector;
    private final DataSource.Factory dataSourceFactory;

    public PlayerControl(SimpleExoPlayer player, DefaultTrackSelector trackSelector, DataSource.Factory dataSourceFactory) {
        this.player = player;
        this.trackSelector = trackSelector;
        this.dataSourceFactory = dataSourceFactory;
        instance = this;
    }

    public static PlayerControl getInstance() {
        return instance;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    public void liberarPlayer() {
        if (player != null) {
            player.release();
            // Nulling the field marks the player as released; the null checks below then turn
            // calls into no-ops.
            player = null;
        }
    }

    public void changeState(boolean play) {
        if (player != null) {
            player.setPlayWhenReady(play);
        }
    }

    public boolean isPlaying() {
        // Reports the play-when-ready flag, so it is true while buffering as well, and false once
        // released.
        return player != null && player.getPlayWhenReady();
    }

    public void seekTo(long posicao) {
        if (player != null) {
            player.seekTo(posicao);
        }
    }

    public long getCurrentPosition() {
        // Returns 0 once released.
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * Live plays the channel's stream signed as "<stream>?token=T/ID" (as HomeFragment does);
     * timeshift plays conteudo.timeshift, already signed by PlayerActivity.iniciarTimeshift.
     */
    public void recarregarPlayer(Context context, EPGChannel conteudo, boolean aoVivo) {
        String url = conteudo.timeshift;
        if (aoVivo) {
            Map<String, String> authParams = Utils.getAuthParams(context);
            // For example, stream "canal.m3u8" with token "abc" and id "7" gives
            // "canal.m3u8?token=abc/7". The query does not affect the type chosen below, which
            // looks only at the path.
            url = String.format("%s?token=%s/%s", conteudo.stream, authParams.get("token"), authParams.get("id"));
        }
        // Replaces whatever source was prepared before.
        player.prepare(buildMediaSource(Uri.parse(url)));
        player.setPlayWhenReady(true);
    }

    private MediaSource buildMediaSource(Uri uri) {
        // With a null override, the type comes from the extension of the last path segment.
        int type = Util.inferContentType(uri, null);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null))
                        .createMediaSource(uri);
            // Any url not recognised as DASH, HLS or SmoothStreaming is read as an MPEG-TS stream
            // over UDP.
            case C.TYPE_OTHER:
                DataSource.Factory udpFactory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        // A new source per call, taking packets of up to 3000 bytes, with a 100000
                        // ms socket timeout.
                        return new UdpDataSource(null, 3000, 100000);
                    }
                };
                ExtractorsFactory extractorsFactory = new ExtractorsFactory() {
                    @Override
                    public Extractor[] createExtractors() {
                        // Only the TS extractor is offered, so a stream in any other container
                        // fails to extract.
                        return new Extractor[]{new TsExtractor(1, new TimestampAdjuster(0), new DefaultTsPayloadReaderFactory())};
                    }
                };
                return new ExtractorMediaSource(uri, udpFactory, extractorsFactory, null, null);
            case C.TYPE_HLS:
                // Chunkless preparation lets HLS prepare from the playlist without first loading
                // media segments, when the playlist declares enough format information.
                return new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(uri);
            default:
                // SmoothStreaming urls end up here too, as no case builds them.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }
}
